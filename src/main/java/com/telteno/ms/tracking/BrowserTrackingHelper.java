package com.telteno.ms.tracking;

import android.content.Context;
import android.content.Intent;

import com.telteno.browser.BrowserActivity;

/**
 * Both helpers only start SafeBrowserTracker. The action constants and extra keys used here are
 * the ones that service reads, so rename them on both sides together.
 */
public final class BrowserTrackingHelper {
	/**
	 * Tracks safe browser event through the SafeBrowserTracker service, so the tracking
	 * is not performed in the browser itself. SafeBrowserTracker passes the event
	 * to TrackingHelper.getInstance().
	 *
	 * @param context - browser context.
	 */
	public static void trackSafeBrowser(final BrowserActivity context, final String reason) {
		Intent it = new Intent(context, SafeBrowserTracker.class);
		it.setAction(SafeBrowserTracker.TRACK_SAFE_BROWSER);
		it.putExtra("reason", reason);
		context.startService(it);
	}
	
	public static void trackBlockPageShown(final Context context, final String blockType, 
			final String blockedBrowser) {
		Intent it = new Intent(context, SafeBrowserTracker.class);
		it.setAction(SafeBrowserTracker.TRACK_BLOCK_PAGE_SHOWN);
		it.putExtra("block.type", blockType);
		it.putExtra("blocked.browser", blockedBrowser);
		context.startService(it);
	}

	public static void trackEvent(final Context context, final String blockType,
			final String blockedBrowser) {
		trackBlockPageShown(context, blockType, blockedBrowser);
	}
}
