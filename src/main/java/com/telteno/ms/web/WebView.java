package com.telteno.ms.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.ValueCallback;

import org.xwalk.core.internal.XWalkHttpAuthHandler;
import org.xwalk.core.internal.XWalkViewInternal;

/**
 * Web view of the program on the Crosswalk engine. The engine's callbacks reach the
 * WebViewClient and WebChromeClient set here through the proxies of XWalkClientProxies.
 */
public class WebView extends XWalkViewInternal {
    WebViewClient webViewClient;
    WebChromeClient webChromeClient;
    public final WebSettings settings;
    private Bitmap favicon;

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        settings = new WebSettings(this);
        setXWalkClient(new XWalkClientProxies.XWalkClientProxy(this));
        setResourceClient(new XWalkClientProxies.XWalkResourceClientProxy(this));
        setUIClient(new XWalkClientProxies.XWalkUIClientInternalProxy(this));
        setXWalkWebChromeClient(new XWalkClientProxies.XWalkWebChromeClientProxy(this));
    }

    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;
    }

    public void setWebChromeClient(WebChromeClient client) {
        webChromeClient = client;
    }

    final void setFavicon(Bitmap icon) {
        favicon = icon;
    }

    public Bitmap getFavicon() {
        return favicon;
    }

    /**
     * The engine's HTTP authentication request as the clients see it.
     */
    public static class HttpAuthHandler {
        private final XWalkHttpAuthHandler handler;

        HttpAuthHandler(XWalkHttpAuthHandler handler) {
            this.handler = handler;
        }

        public void proceed(String username, String password) {
            handler.proceed(username, password);
        }

        public void cancel() {
            handler.cancel();
        }
    }

    /**
     * The engine's SSL error decision: callback true goes on loading, false cancels.
     */
    public static class SslErrorHandler {
        public final ValueCallback<Boolean> callback;

        SslErrorHandler(ValueCallback<Boolean> callback) {
            this.callback = callback;
        }
    }
}
