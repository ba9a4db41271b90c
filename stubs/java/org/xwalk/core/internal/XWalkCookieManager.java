// Stand-in for Crosswalk's cookie manager (org.xwalk.core.internal.XWalkCookieManager): forwards to
// android.webkit.CookieManager.
package org.xwalk.core.internal;

import android.webkit.CookieManager;

public class XWalkCookieManager {
    public void setAcceptCookie(boolean accept) {
        CookieManager.getInstance().setAcceptCookie(accept);
    }

    public void removeSessionCookies() {
        CookieManager.getInstance().removeSessionCookies(null);
    }
}
