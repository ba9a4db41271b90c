package com.telteno.ms.web;

import android.content.Context;

/**
 * Prepares the web engine for the views of a process.
 */
public final class FsmsWeb {
    private FsmsWeb() {
    }

    public static void init(Context context) {
        android.webkit.CookieManager.getInstance();
    }
}
