/*
 * Binder stub for web view calls, holding the owning Browser whose webViewListeners set it reads.
 */
package com.mimeren.browser.addons;

class WebViewExtension extends IWebViewExtension.Stub {
	
	private Browser owner;

	WebViewExtension(Browser owner) {
		
		this.owner = owner;
	}

	@Override
	public void ˊ() {
		for (Object l : owner.webViewListeners) {
			
		}
		
	}

	@Override
	public void ˋ() {
		for (Object l : owner.webViewListeners) {
			
		}
		
	}

}
