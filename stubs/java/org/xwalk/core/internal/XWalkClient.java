// Stand-in for Crosswalk's navigation client (org.xwalk.core.internal.XWalkClient): page start and
// finish, HTTP authentication and login requests, with the engine's default handling.
package org.xwalk.core.internal;

public class XWalkClient {
    public XWalkClient(XWalkViewInternal view) {
    }

    /** Page started. */
    public void ˊ(XWalkViewInternal view, String url) {
    }

    /** Page finished. */
    public void ˊ(XWalkViewInternal view, String url, boolean isReload) {
    }

    /** HTTP authentication request: refused by default. */
    public void ˊ(XWalkViewInternal view, XWalkHttpAuthHandler handler, String host, String realm) {
        handler.cancel();
    }

    /** Automatic login request. */
    public void ˊ(XWalkViewInternal view, String realm, String account, String args) {
    }
}
