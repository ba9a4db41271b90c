package com.telteno.ufo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ufo.UltralightService;

/**
 * Broadcast receiver for detecting network changes.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The status is refreshed before the service is started, so it is current when the started
		// service runs.
		NetworkStatusMonitor monitor = NetworkStatusMonitor.getInstance();
		if (monitor.isMonitoring()) {
			monitor.updateStatus(context);

			// Starts the ultralight service with the connection start type.
			// Starting the service from here may throw an
			// UnsupportedOperationException, which is ignored.
			try{
				Intent service = new Intent(context, UltralightService.class);
				// -9 is the start type read from extra_data_starttype by UltralightService.
				service.putExtra("extra_data_starttype", -9);
				context.startService(service);
			} catch(UnsupportedOperationException e){}
		}else{
			return; // no scans started if not monitoring connection status 
		}
	}
}
