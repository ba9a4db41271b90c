/*
 * On each network change broadcast, and only while updates are allowed and NetworkStatus reports
 * the network usable for NTP requests, it asks GenericService for the NTP time if the clock is
 * unsynced, then starts the updater for a nonzero update mode.
 */
package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.updater.UpdaterService;

public class NetworkStateChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!NetworkStatus.getInstance().isAllowed()) {
			// Do nothing.
			return;
		}
		// 105 = NTP time request, 1 = network may be used
		if (NetworkStatus.getStatus(context, 105) != 1) {
			// A status of 0 (no network) or 2 (data network only) also skips the updater below,
			// not just the time request.
			return;
		}
		
		FClock.getInstance();
		if (!FClock.isTimeSynced(context)) {
			GenericService.startAction(context, "get_ntp_time");
		}
		
		int updateMode = ApplicationSettings.getInstance().getUpdateMode();
		if (updateMode != 0) {
	        UpdaterService.startUpdater(updateMode);
		}
	}
}
