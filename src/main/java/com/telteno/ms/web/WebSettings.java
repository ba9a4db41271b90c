package com.telteno.ms.web;

/**
 * Settings of one WebView; the engine settings are read through its view.
 */
public class WebSettings {
    public final WebView webView;

    WebSettings(WebView webView) {
        this.webView = webView;
    }
}
