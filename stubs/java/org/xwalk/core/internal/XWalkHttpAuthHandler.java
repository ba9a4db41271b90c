// Stand-in for Crosswalk's HTTP authentication handler (org.xwalk.core.internal.XWalkHttpAuthHandler):
// wraps the android.webkit.HttpAuthHandler of the request.
package org.xwalk.core.internal;

import android.webkit.HttpAuthHandler;

public class XWalkHttpAuthHandler {
    private final HttpAuthHandler handler;

    XWalkHttpAuthHandler(HttpAuthHandler handler) {
        this.handler = handler;
    }

    public void proceed(String username, String password) {
        handler.proceed(username, password);
    }

    public void cancel() {
        handler.cancel();
    }
}
