/*
 * Service that turns the intents built by BrowserTrackingHelper into TrackingHelper events.
 * TRACK_SAFE_BROWSER becomes event 10 with the reason, and TRACK_BLOCK_PAGE_SHOWN becomes event 11
 * with the block type and browser.
 */
package com.telteno.ms.tracking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for async calling tracking.
 */
public class SafeBrowserTracker extends Service {
	public static final String TRACK_SAFE_BROWSER = "com.telteno.ms.tracking.TRACK_SAFE_BROWSER";
	public static final String TRACK_BLOCK_PAGE_SHOWN = "com.telteno.ms.tracking.TRACK_BLOCK_PAGE_SHOWN";
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent, a missing action or an unknown action does nothing.
		final String action = intent == null ? null : intent.getAction();
		if (action != null) {
			if (action.equals(TRACK_SAFE_BROWSER)) {
				String reason = intent.getStringExtra("reason");
				TrackingHelper.getInstance().
					handleEvent(10, reason);
			} else if (action.equals(TRACK_BLOCK_PAGE_SHOWN)) {
				String blockType = intent.getStringExtra("block.type");
				String blockedBrowser = intent.getStringExtra("blocked.browser");
				TrackingHelper.getInstance().handleEvent(11,
						blockType, blockedBrowser);
			}
		}
		// If the process is killed, the system does not restart the service to redeliver pending
		// work.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		// Start-only service; it cannot be bound.
		return null;
	}
}
