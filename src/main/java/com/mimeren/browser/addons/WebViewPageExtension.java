/*
 * Binder stub that relays page calls to the listeners registered through webViewsExtension;
 * ˊ(IWebView, String) passes the web view and URL to every registered listener.
 */
package com.mimeren.browser.addons;

class WebViewPageExtension extends IWebViewPageExtension.Stub {
	
	private Browser owner;

	WebViewPageExtension(Browser owner) {
		
		this.owner = owner;
	}

	@Override
	public boolean ˊ() {
		for (WebViews.PageListener l : owner.pageListeners) {
			
		}
		return false;
	}

	@Override
	public void ˋ() {
		for (WebViews.PageListener l : owner.pageListeners) {
			
		}
		
	}

	@Override
	public void ˊ(IWebView webView, String url) {
		// HashSet order is unspecified, so listeners are called in no fixed order, and an
		// exception from one stops the remaining calls.
		for (WebViews.PageListener pageListener : owner.pageListeners) {
			pageListener.ˊ(webView, url);
		}
		
	}

	@Override
	public void ˎ() {
		for (WebViews.PageListener l : owner.pageListeners) {
			
		}
		
	}

}
