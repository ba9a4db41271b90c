package com.telteno.ms.web;

import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

/**
 * Page events of a WebView. Each method does nothing by default; an SSL error cancels the load.
 */
public class WebViewClient {
    public void onPageStarted(String url) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedHttpAuthRequest(WebView.HttpAuthHandler handler, String host, String realm) {
        handler.cancel();
    }

    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
    }

    public void shouldOverrideUrlLoading(WebView view, String url) {
    }

    public void onReceivedError(int errorCode, String description) {
    }

    public void onReceivedSslError(WebView view, WebView.SslErrorHandler handler, SslError error) {
        handler.callback.onReceiveValue(false);
    }

    public WebResourceResponse shouldInterceptRequest(String url) {
        return null;
    }

    public WebResourceResponse shouldInterceptRequestForFrame(String url, boolean isMainFrame) {
        return shouldInterceptRequest(url);
    }

    public void onReceivedTitle(WebView view, String title) {
    }

    public void onLoadStageChanged(WebView view, String url) {
    }

    public boolean onUnhandledKeyEvent(KeyEvent event) {
        return false;
    }

    public void onKeyEventDispatched(WebView view, KeyEvent event) {
    }
}
