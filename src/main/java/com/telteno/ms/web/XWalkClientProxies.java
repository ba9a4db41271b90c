/*
 * Four adapter classes sit between the Crosswalk engine and the app's own WebView: they override
 * Crosswalk client hooks and forward each event to the WebView's webViewClient or webChromeClient.
 * Each proxy keeps a final reference to the WebView it was built with. Most overrides forward only
 * when that reference is non-null, the event concerns that same view instance, and the needed
 * client is set; otherwise the Crosswalk superclass default runs. Crosswalk objects passed in,
 * such as auth handlers, SSL callbacks and geolocation callbacks, are wrapped in the WebView's own
 * types before they reach the clients. The clients are read from the WebView on every call, so
 * clients set or cleared later apply from the next event on.
 */
package com.telteno.ms.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import org.xwalk.core.internal.XWalkClient;
import org.xwalk.core.internal.XWalkGeolocationPermissions;
import org.xwalk.core.internal.XWalkHttpAuthHandler;
import org.xwalk.core.internal.XWalkResourceClientInternal;
import org.xwalk.core.internal.XWalkUIClientInternal;
import org.xwalk.core.internal.XWalkViewInternal;
import org.xwalk.core.internal.XWalkWebChromeClient;

/**
 * XWalkClient proxy for Crosswalk webview to interceptor handle calls from
 * Crosswalk
 *
 */
public final class XWalkClientProxies {

    /**
     * Routes custom-view and geolocation prompt events to the WebView's webChromeClient; the same
     * WebView is also handed to the superclass constructor, so it is both the Crosswalk target and
     * the view compared in the routing checks.
     */
    public static class XWalkWebChromeClientProxy extends XWalkWebChromeClient {
        private final WebView webView;

        public XWalkWebChromeClientProxy(WebView view) {
            super(view);
            webView = view;
        }

        /**
         * The Class Callback. Wrap up Crosswalk callback that Android browser
         * can understand.
         */
        public class Callback {
            /**
             * The outer proxy is kept next to the Crosswalk callback, so a wrapper handed to the
             * client carries both.
             */
            private XWalkWebChromeClientProxy proxy = XWalkWebChromeClientProxy.this;

            private CustomViewCallback callback;

            /**
             * Private constructor: only the enclosing proxy's show overrides create wrappers, one
             * per request.
             */
            private Callback(CustomViewCallback _callback) {
                callback = _callback;
            }
        }

        @Override
        public final void ˊ(View view, CustomViewCallback callback) {
            // Routes only when the shown view is the wrapped WebView itself; a custom view for any
            // other View goes to the Crosswalk default, so the client never receives foreign
            // views.
            if (webView != null && webView == view && webView.webChromeClient != null) {
                webView.webChromeClient.onShowCustomView(webView, new Callback(callback));
            } else {
                super.ˊ(view, callback);
            }
        }

        @Override
        public final void ˊ(View view, int requestedOrientation, CustomViewCallback callback) {
            if (webView != null && webView == view && webView.webChromeClient != null) {
                webView.webChromeClient.onShowCustomViewWithOrientation(webView, requestedOrientation,
                        new Callback(callback));
            } else {
                super.ˊ(view, requestedOrientation, callback);
            }
        }

        @Override
        public final void ˊ() {
            // There is no view to compare here, so only the client's presence decides; a hide can
            // reach the client even when the matching show went to the default.
            if (webView != null && webView.webChromeClient != null) {
                webView.webChromeClient.onHideCustomView();
            } else {
                super.ˊ();
            }
        }

        @Override
        public final void ˊ(String origin, XWalkGeolocationPermissions.Callback callback) {
            // No view identity check here either; the origin is passed through unchanged.
            if (webView != null && webView.webChromeClient != null) {
                webView.webChromeClient
                        .onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissions.Callback() {
                            @Override
                            public final void invoke(String origin,
                                    boolean allow, boolean retain) {
                                callback.ˊ(origin, allow, retain);
                            }
                        });
            } else {
                super.ˊ(origin, callback);
            }
        }

        @Override
        public final void ˋ() {
            if (webView != null && webView.webChromeClient != null) {
                webView.webChromeClient.onGeolocationPermissionsHidePrompt();
            } else {
                super.ˋ();
            }
        }
    }

    /**
     * The Class XWalkClientProxy. Proxy for webview and delegate Crosswalk API
     * calls to Browser WebViewClient
     */
    static class XWalkClientProxy extends XWalkClient {
        /**
         * The clients are read from this WebView on every event, not cached, so clients assigned
         * after construction are still used.
         */
        private final WebView webView;

        public XWalkClientProxy(WebView view) {
            super(view);
            webView = view;
        }

        @Override
        public final void ˊ(XWalkViewInternal view, String url) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                // Only the url is forwarded; the client is not given the view.
                webView.webViewClient.onPageStarted(url);
            } else {
                super.ˊ(view, url);
            }
        }

        @Override
        public final void ˊ(XWalkViewInternal view, String url, boolean isReload) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                // isReload is dropped, so the client sees a reload the same way as a first load.
                webView.webViewClient.onPageFinished(webView, url);
            } else {
                super.ˊ(view, url, isReload);
            }
        }

        @Override
        public final void ˊ(XWalkViewInternal view,
                XWalkHttpAuthHandler handler, String host, String realm) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                // The Crosswalk handler is wrapped so that the client answers through the
                // WebView's own HttpAuthHandler type.
                webView.webViewClient.onReceivedHttpAuthRequest(new WebView.HttpAuthHandler(handler), host, realm);
            } else {
                super.ˊ(view, handler, host, realm);
            }
        }

        @Override
        public final void ˊ(XWalkViewInternal view, String realm,
                String account, String args) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                webView.webViewClient.onReceivedLoginRequest(webView, realm, account, args);
            } else {
                super.ˊ(view, realm, account, args);
            }
        }
    }

    /**
     * The Class XWalkResourceClientProxy. Proxy for webview and delegate
     * Crosswalk API calls to Browser WebViewClient and WebChromeClient
     */
    static class XWalkResourceClientProxy extends XWalkResourceClientInternal {
        private final WebView webView;

        public XWalkResourceClientProxy(WebView view) {
            // Unlike the other three proxies, this one does not pass the WebView to a superclass
            // constructor; the WebView is only stored for routing.
            webView = view;
        }

        @Override
        public final boolean ˊ(XWalkViewInternal view, String url) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                // The client only observes the URL; the engine goes on loading it. The default
                // decides only when no client is set or the view differs.
                webView.webViewClient.shouldOverrideUrlLoading(webView, url);
                return false;
            } else {
                return super.ˊ(view, url);
            }
        }

        @Override
        public final void ˊ(XWalkViewInternal view, int errorCode, String description,
                String failingUrl) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                // failingUrl is not forwarded; the client gets only the code and the description.
                webView.webViewClient.onReceivedError(errorCode, description);
            } else {
                super.ˊ(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public final void ˊ(XWalkViewInternal view, ValueCallback<Boolean> callback,
                SslError error) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                // The Boolean callback is wrapped in WebView.SslErrorHandler, so the client
                // handles it with the WebView's own handler type.
                webView.webViewClient.onReceivedSslError(webView, new WebView.SslErrorHandler(callback), error);
            } else {
                super.ˊ(view, callback, error);
            }
        }

        @Override
        public final WebResourceResponse ˋ(XWalkViewInternal view, String url) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                // The client's result is returned as is; a null from it goes back to the engine
                // instead of falling through to the default.
                return webView.webViewClient.shouldInterceptRequest(url);
            } else {
                return super.ˋ(view, url);
            }
        }

        @Override
        public final WebResourceResponse ˊ(XWalkViewInternal view,
                String url, boolean isMainFrame) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                // Same rule as above, with isMainFrame passed along.
                return webView.webViewClient.shouldInterceptRequestForFrame(url, isMainFrame);
            } else {
                return super.ˊ(view, url, isMainFrame);
            }
        }

        @Override
        public final void ˊ(XWalkViewInternal view, int progress) {
            // This checks webChromeClient, not webViewClient, so a WebView that has only a web
            // view client gets the default progress handling.
            if (webView != null && webView == view && webView.webChromeClient != null) {
                webView.webChromeClient.onProgressChanged(progress);
            } else {
                super.ˊ(view, progress);
            }
        }
    }

    /**
     * The Class XWalkUIClientInternalProxy. Proxy for webview and delegate
     * Crosswalk API calls to Browser WebViewClient and WebChromeClient
     */
    static class XWalkUIClientInternalProxy extends XWalkUIClientInternal {
        private final WebView webView;

        public XWalkUIClientInternalProxy(WebView view) {
            super(view);
            webView = view;
        }

        @Override
        public final void ˊ(XWalkViewInternal view, String title) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                webView.webViewClient.onReceivedTitle(webView, title);
            } else {
                super.ˊ(view, title);
            }
        }

        @Override
        public final void ˊ(XWalkViewInternal view, String url,
                LoadStatusInternal status) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                // status is dropped; the client learns only the url.
                webView.webViewClient.onLoadStageChanged(webView, url);
            } else {
                super.ˊ(view, url, status);
            }
        }

        @Override
        public final boolean ˊ(XWalkViewInternal view, KeyEvent event) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                // The client's boolean is returned directly, so its answer replaces the default
                // handling entirely.
                return webView.webViewClient.onUnhandledKeyEvent(event);
            } else {
                return super.ˊ(view, event);
            }
        }

        @Override
        public final void ˋ(XWalkViewInternal view, KeyEvent event) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                webView.webViewClient.onKeyEventDispatched(webView, event);
            } else {
                super.ˋ(view, event);
            }
        }

        @Override
        public final boolean ˊ(XWalkViewInternal view,
                InitiateByInternal initiator, ValueCallback<XWalkViewInternal> callback) {
            if (webView != null && webView == view && webView.webViewClient != null) {
                // For the wrapped view with a client set, false is returned without asking the
                // client, and the callback is never invoked on this path.
                return false;
            } else {
                return super.ˊ(view, initiator, callback);
            }
        }

        @Override
        public final void ˊ(XWalkViewInternal view) {
            if (webView != null && webView == view && webView.webChromeClient != null) {
                webView.webChromeClient.onFullscreenEnter();
            } else {
                super.ˊ(view);
            }
        }

        @Override
        public final void ˋ(XWalkViewInternal view) {
            if (webView != null && webView == view && webView.webChromeClient != null) {
                webView.webChromeClient.onFullscreenExit();
            } else {
                super.ˋ(view);
            }
        }

        @Override
        public final void ˋ(XWalkViewInternal view, String title) {
            if (webView != null && webView == view && webView.webChromeClient != null) {
                webView.webChromeClient.onPageTitleReceived(title);
            } else {
                super.ˋ(view, title);
            }
        }

        @Override
        public final void ˊ(XWalkViewInternal view,
                ValueCallback<Uri> uploadFileCallback, String acceptType, String capture) {
            if (webView != null && webView == view && webView.webChromeClient != null) {
                // capture is not passed on; the client receives only the upload callback and
                // acceptType.
                webView.webChromeClient.openFileChooser(uploadFileCallback, acceptType);
            } else {
                super.ˊ(view, uploadFileCallback, acceptType, capture);
            }
        }

        @Override
        public final void ˊ(XWalkViewInternal view, String url, Bitmap icon) {
            if (webView != null && webView == view && webView.webChromeClient != null) {
                webView.webChromeClient.onFaviconReceived(webView, icon);
                // The icon is stored on the WebView after the client has been notified, and only
                // on this path; the default path never calls setFavicon.
                webView.setFavicon(icon);
            } else {
                super.ˊ(view, url, icon);
            }
        }

        @Override
        public final void ˊ(XWalkViewInternal view, String url, Message message) {
            // Only the WebView's nullness is checked, with no view comparison and no client check,
            // so for any non-null WebView the message is sent to its target at once and the
            // default never runs.
            if (webView != null) {
                message.sendToTarget();
            } else {
                super.ˊ(view, url, message);
            }
        }
    }
}
