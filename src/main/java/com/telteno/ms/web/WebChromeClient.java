package com.telteno.ms.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Browser-chrome events of a WebView. Each method does nothing by default; geolocation is denied
 * and the file chooser chooses nothing.
 */
public class WebChromeClient {
    public void onShowCustomView(WebView view, XWalkClientProxies.XWalkWebChromeClientProxy.Callback callback) {
    }

    public void onShowCustomViewWithOrientation(WebView view, int requestedOrientation,
            XWalkClientProxies.XWalkWebChromeClientProxy.Callback callback) {
        onShowCustomView(view, callback);
    }

    public void onHideCustomView() {
    }

    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, false, false);
    }

    public void onGeolocationPermissionsHidePrompt() {
    }

    public void onProgressChanged(int progress) {
    }

    public void onFullscreenEnter() {
    }

    public void onFullscreenExit() {
    }

    public void onPageTitleReceived(String title) {
    }

    public void openFileChooser(ValueCallback<Uri> callback, String acceptType) {
        callback.onReceiveValue(null);
    }

    public void onFaviconReceived(WebView view, Bitmap icon) {
    }
}
