package com.telteno.ms.web;

import org.xwalk.core.internal.XWalkCookieManager;

/**
 * Process-wide access to the engine's cookies.
 */
public class CookieManager {
    private static CookieManager instance;
    public final XWalkCookieManager cookieManager = new XWalkCookieManager();

    private CookieManager() {
    }

    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    public void setAcceptCookies(boolean accept) {
        cookieManager.setAcceptCookie(accept);
    }
}
