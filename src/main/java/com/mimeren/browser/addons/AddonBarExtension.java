/*
 * Binder stub answering add-on bar calls from the owning Browser: ˊ returns its ready flag, ᐝ its
 * favicon, and ˋ calls ˋ on addonService when one is set.
 */
package com.mimeren.browser.addons;

import android.graphics.Bitmap;

class AddonBarExtension extends IAddonBarExtention.Stub {
	
	private Browser owner;

	AddonBarExtension(Browser owner) {
		
		this.owner = owner;
	}

	@Override
	public boolean ˊ() {

		return owner.ready;
	}


	@Override
	public Bitmap ᐝ() {

		return owner.favicon;
	}

	@Override
	public void ˋ() {

		if (owner.addonService != null) {
			owner.addonService.ˋ();
		}
	}

	@Override
	public String ˎ() {
		
		return null;
	}

	@Override
	public int ˏ() {
		
		return 0;
	}

}
