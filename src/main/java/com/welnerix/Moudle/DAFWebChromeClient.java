/*
 * Adds the page's full-screen view to the window's decor view so it covers everything. fullView
 * and fullCallback are set and cleared as a pair, so at most one such view is shown at a time.
 */
package com.welnerix.Moudle;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/** WebChromeClient of the app's embedded pages: a video's full-screen view covers the screen until it is left. */
public class DAFWebChromeClient extends WebChromeClient {
    private final Activity activity;
    private View fullView;
    private CustomViewCallback fullCallback;

    public DAFWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (fullView != null) {
            // A second request while a view is already shown is refused by telling its callback at
            // once that it is hidden.
            callback.onCustomViewHidden();
            return;
        }
        fullView = view;
        fullCallback = callback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        // There is nothing to undo when no view is shown, for example on a repeated hide.
        if (fullView == null)
            return;
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(fullView);
        fullView = null;
        // The page is told only after its view has left the window and fullView is cleared, so a
        // new show is accepted afterwards.
        fullCallback.onCustomViewHidden();
        fullCallback = null;
    }
}
