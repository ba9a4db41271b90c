/*
 * Runs Browser messages on the given looper: what 1 calls uiUtil.ˊ and what 2 calls uiUtil.ˋ, each
 * skipped while uiUtil is null.
 */
package com.mimeren.browser.addons;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class BrowserHandler extends Handler {

	private Browser owner;
	
	public BrowserHandler(Browser owner, Looper looper) {
		super(looper);
		
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {

		// Exceptions are caught and dropped, so one failed message leaves the looper running.
		try {
			switch (msg.what) {
			case 1:
				
				if (null != owner.uiUtil) {
					owner.uiUtil.ˊ();
				}
				
				break;
				
			case 2:
				
				if (null != owner.uiUtil) {
					owner.uiUtil.ˋ();
				}
				break;
				
			default:
				break;
			}
		} catch (Exception e) {
		}
	}
	
}
