package com.welnerix.daf2019.popup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welnerix.daf2019.DafActivity;
import com.welnerix.daf2019.R;

/**
 * The in-app web page: shows the "URL" extra. A store picker page hands over the chosen store with
 * a link dafapp://711?data=<store JSON>, which closes the page with result 111 and the JSON in "HTML".
 */
public class DafWebviewWindow extends DafActivity {
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daf_webview_window);
        webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("dafapp".equals(uri.getScheme()) && "711".equals(uri.getHost())) {
                    Intent data = new Intent();
                    data.putExtra("HTML", uri.getQueryParameter("data"));
                    setResult(111, data);
                    finish();
                    // Returning true keeps the WebView from trying to load the custom scheme
                    // itself.
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.ibtn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("URL");
        // Without a URL the page stays blank.
        if (url != null)
            webview.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack())
            webview.goBack();
        else
            super.onBackPressed();
    }
}
