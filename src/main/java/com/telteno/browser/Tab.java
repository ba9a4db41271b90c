package com.telteno.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telteno.browser.ms.urlfilter.FilterHandler;
import com.telteno.browser.ms.urlfilter.WebContentHolder;

/**
 * One page of the safe browser: a WebView whose navigations and main-frame loads are checked by
 * the FilterHandler.
 */
public class Tab implements WebContentHolder {
	final WebView webView;
	private final BrowserActivity activity;
	private final FilterHandler filter;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String url;
	DeviceAccountLogin deviceAccountLogin;

	Tab(BrowserActivity activity, FilterHandler filter) {
		this.activity = activity;
		this.filter = filter;
		this.webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (Tab.this.filter.interceptUrl(Tab.this, url)) {
					return true;
				}
				Tab.this.url = url;
				return false;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				if (!request.isForMainFrame()) {
					return null;
				}
				return Tab.this.filter.shouldInterceptRequest(Tab.this, request.getUrl().toString());
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Tab.this.activity.showUrl(url);
			}

			@Override
			public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
				DeviceAccountLogin login = new DeviceAccountLogin(Tab.this.activity, Tab.this, realm, args);
				if (login.accounts.length > 0) {
					deviceAccountLogin = login;
					Tab.this.activity.showAutoLogin(Tab.this);
				}
			}
		});
	}

	/**
	 * Loads the URL unless the filter takes it (a link of a block page, or a load while the
	 * reputation service is still connecting: that tab is reloaded once it is connected).
	 */
	final void loadUrl(String url) {
		this.url = url;
		if (!filter.interceptUrl(this, url)) {
			webView.loadUrl(url);
		}
	}

	final String getUrl() {
		return url;
	}

	@Override
	public void reload() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (webView.getUrl() == null && url != null) {
					webView.loadUrl(url);
				} else {
					webView.reload();
				}
			}
		});
	}
}
