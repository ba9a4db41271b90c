package com.telteno.browser;

import android.content.Context;

import com.telteno.ms.web.FsmsWeb;

/**
 * Start of the processes other than the main one (the safe browser's): only the web engine is
 * prepared there.
 */
public final class BrowserApp {
	private BrowserApp() {
	}

	public static void init(Context context) {
		FsmsWeb.init(context);
	}
}
