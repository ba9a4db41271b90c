/*
 * Binder stub whose ˊ calls ˎ on every window listener registered on the owning Browser.
 */
package com.mimeren.browser.addons;

class BrowserExtension extends IBrowserExtension.Stub {
	
	private Browser owner;
	
	BrowserExtension(Browser owner) {
		
		this.owner = owner;
	}
	
	@Override
	public void ˊ() {
		for (Window.Listener l : owner.windowListeners) {
			l.ˎ();
		}
	}

	@Override
	public void ˋ() {
		for (Window.Listener l : owner.windowListeners) {
			
		}
	}

}
