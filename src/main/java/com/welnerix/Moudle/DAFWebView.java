/*
 * Both constructors apply the same settings; the four-argument one then loads its URL at once.
 * SetHtml can be called at any time after either constructor.
 */
package com.welnerix.Moudle;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welnerix.daf2019.DafConfig;

/**
 * Sets up a WebView for the shop's own pages (JavaScript on, links stay inside it) and loads a URL
 * or an HTML string into it.
 */
public class DAFWebView {
    WebView webView;

    public DAFWebView(WebView webView, Activity activity) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links loading inside this view rather than in
        // another app.
        webView.setWebViewClient(new WebViewClient());
    }

    /** The one caller passes mode 1, a plain page load. */
    public DAFWebView(WebView webView, Activity activity, String url, int mode) {
        this(webView, activity);
        webView.loadUrl(url);
    }

    /** Relative links in the HTML resolve against the shop server. */
    public void SetHtml(String html) {
        // With base ServerUrl + "/", a link "img/a.png" in the HTML loads ServerUrl +
        // "/img/a.png".
        webView.loadDataWithBaseURL(DafConfig.ServerUrl + "/", html, "text/html", "UTF-8", null);
    }
}
