// Stand-in for the Crosswalk web engine view (org.xwalk.core.internal.XWalkViewInternal): a plain
// android.webkit.WebView that hands its page, resource, UI and chrome events to the Crosswalk-style
// clients set on it.
package org.xwalk.core.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkViewInternal extends WebView {
    private final XWalkSettings xwalkSettings;
    private XWalkClient client;
    private XWalkResourceClientInternal resourceClient;
    private XWalkUIClientInternal uiClient;
    private XWalkWebChromeClient chromeClient;

    public XWalkViewInternal(Context context, AttributeSet attrs) {
        super(context, attrs);
        xwalkSettings = new XWalkSettings(getSettings());
        super.setWebViewClient(new Forwarder());
        super.setWebChromeClient(new ChromeForwarder());
    }

    public XWalkSettings getXWalkSettings() {
        return xwalkSettings;
    }

    public void setXWalkClient(XWalkClient client) {
        this.client = client;
    }

    public void setResourceClient(XWalkResourceClientInternal client) {
        this.resourceClient = client;
    }

    public void setUIClient(XWalkUIClientInternal client) {
        this.uiClient = client;
    }

    public void setXWalkWebChromeClient(XWalkWebChromeClient client) {
        this.chromeClient = client;
    }

    public void resume() {
        onResume();
        resumeTimers();
    }

    public void pause() {
        onPause();
        pauseTimers();
    }

    private final class Forwarder extends WebViewClient {
        private final XWalkViewInternal view = XWalkViewInternal.this;

        @Override
        public void onPageStarted(WebView v, String url, Bitmap favicon) {
            if (client != null) client.ˊ(view, url);
            if (uiClient != null) uiClient.ˊ(view, url, XWalkUIClientInternal.LoadStatusInternal.STARTED);
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            if (client != null) client.ˊ(view, url, false);
            if (uiClient != null) uiClient.ˊ(view, url, XWalkUIClientInternal.LoadStatusInternal.FINISHED);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            return resourceClient != null && resourceClient.ˊ(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
            return resourceClient == null ? null
                    : resourceClient.ˊ(view, request.getUrl().toString(), request.isForMainFrame());
        }

        @Override
        public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
            if (resourceClient != null) resourceClient.ˊ(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView v, final SslErrorHandler handler, SslError error) {
            if (resourceClient == null) {
                handler.cancel();
                return;
            }
            resourceClient.ˊ(view, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean proceed) {
                    if (proceed != null && proceed) handler.proceed(); else handler.cancel();
                }
            }, error);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView v, HttpAuthHandler handler, String host, String realm) {
            if (client != null) client.ˊ(view, new XWalkHttpAuthHandler(handler), host, realm);
            else handler.cancel();
        }

        @Override
        public void onReceivedLoginRequest(WebView v, String realm, String account, String args) {
            if (client != null) client.ˊ(view, realm, account, args);
        }

        @Override
        public void onUnhandledKeyEvent(WebView v, KeyEvent event) {
            if (uiClient != null) uiClient.ˊ(view, event);
        }
    }

    private final class ChromeForwarder extends WebChromeClient {
        private final XWalkViewInternal view = XWalkViewInternal.this;

        @Override
        public void onProgressChanged(WebView v, int progress) {
            if (resourceClient != null) resourceClient.ˊ(view, progress);
        }

        @Override
        public void onReceivedTitle(WebView v, String title) {
            if (uiClient != null) {
                uiClient.ˊ(view, title);
                uiClient.ˋ(view, title);
            }
        }

        @Override
        public void onReceivedIcon(WebView v, Bitmap icon) {
            if (uiClient != null) uiClient.ˊ(view, v.getUrl(), icon);
        }

        @Override
        public void onShowCustomView(View custom, final CustomViewCallback callback) {
            if (chromeClient != null) chromeClient.ˊ(custom, new XWalkWebChromeClient.CustomViewCallback() {
                @Override
                public void onCustomViewHidden() {
                    callback.onCustomViewHidden();
                }
            });
        }

        @Override
        public void onHideCustomView() {
            if (chromeClient != null) chromeClient.ˊ();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (chromeClient == null) return;
            chromeClient.ˊ(origin, new XWalkGeolocationPermissions.Callback() {
                @Override
                public void ˊ(String o, boolean allow, boolean retain) {
                    callback.invoke(o, allow, retain);
                }
            });
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (chromeClient != null) chromeClient.ˋ();
        }
    }
}
