/*
 * Decides, per followed link, whether the WebView loads it or hands it to another app through an
 * ACTION_VIEW intent. The choice is fixed when the client is built.
 */
package com.welnerix.Moudle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the app's embedded pages. With openOutside, a link the page follows opens in the
 * phone's browser; without it the page goes there itself.
 */
public class DAFWebViewClient extends WebViewClient {
    private final Activity activity;
    private final boolean openOutside;

    public DAFWebViewClient(Activity activity, boolean openOutside) {
        this.activity = activity;
        this.openOutside = openOutside;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!openOutside)
            return false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Error_log.ErrProcess(e);
        }
        // Returning true stops the WebView from loading the link. This holds even when no app
        // could open it and the error was only logged.
        return true;
    }
}
