/*
 * Binder stub for title bar calls, holding the owning Browser; ˋ answers with a null bitmap.
 */
package com.mimeren.browser.addons;

import android.graphics.Bitmap;

class TitleBarExtension extends ITitleBarExtension.Stub {
	
	private Browser owner;

	TitleBarExtension(Browser owner) {
		
		this.owner = owner;
	}

	@Override
	public void ˊ() {
		
		
	}

	@Override
	public void ˎ() {
		for (Object l : owner.titleBarListeners) {
			
		}
		
	}

	@Override
	public Bitmap ˋ() {
		return null;
	}

}
