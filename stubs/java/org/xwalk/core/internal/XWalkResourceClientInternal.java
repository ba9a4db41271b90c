// Stand-in for Crosswalk's resource client (org.xwalk.core.internal.XWalkResourceClientInternal):
// URL overriding, load errors, SSL errors, request interception and progress, with the engine's
// default handling.
package org.xwalk.core.internal;

import android.net.http.SslError;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

public class XWalkResourceClientInternal {
    public XWalkResourceClientInternal() {
    }

    /** Should the engine leave this URL to the host: not by default. */
    public boolean ˊ(XWalkViewInternal view, String url) {
        return false;
    }

    /** Load error. */
    public void ˊ(XWalkViewInternal view, int errorCode, String description, String failingUrl) {
    }

    /** SSL error: the load is cancelled by default. */
    public void ˊ(XWalkViewInternal view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }

    /** Intercept a request: the network answers by default. */
    public WebResourceResponse ˋ(XWalkViewInternal view, String url) {
        return null;
    }

    /** Intercept a request of a frame. */
    public WebResourceResponse ˊ(XWalkViewInternal view, String url, boolean isMainFrame) {
        return ˋ(view, url);
    }

    /** Load progress. */
    public void ˊ(XWalkViewInternal view, int progress) {
    }
}
