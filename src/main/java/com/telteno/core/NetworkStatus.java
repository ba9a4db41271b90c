package com.telteno.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.ms.settings.ApplicationSettings;

public final class NetworkStatus {

	private boolean allowed = false;
	/**
	 * Eager single instance. Only the allowed flag is per instance; getStatus and getNetworkType
	 * are static.
	 */
	private static final NetworkStatus instance = new NetworkStatus();

	public final static NetworkStatus getInstance() {
		return instance;
	}

	/**
	 * Returns 0 if there is no network, 1 if the network may be used for the request
	 * and 2 if only a data network is available for it.
	 * Request types: 101 forced, 102 version, 103 content, 104 automatic, 105 NTP time.
	 */
	public static int getStatus(Context context, int requestType) {
		int connectionType = getNetworkType(context);
		
		int ret = 0;
		
		// With automatic updates set to never and mobile data connected, report a data network.
		boolean forcePassUpdate = false;
		
		ApplicationSettings settings = ApplicationSettings.getInstance();
		
		if (requestType == 104 &&
				settings.getAutomaticUpdateType() == ApplicationSettings.AutomaticUpdateType.NEVER) {
						
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			forcePassUpdate = 	mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		}
		
		// A forced pass returns 2 before the connection type is looked at.
		if (forcePassUpdate == true) {
			ret = 2;
		} else
			
		switch (connectionType) {
			// When not roaming the request type does not matter: 0 without a network, 1 with one.
			case 0:
			case 1:
				ret = connectionType;
				break;
				
			case 4:
				// Roaming
				switch(requestType) {
					case 101:
						ret = 1;   // Always allowed
						break;
					case 102:
						ret = settings.getNetworkToUse() == ApplicationSettings.NetworkToUseType.ALL_OPERATORS ? 1 : 2; // User settings to allow data
						break;
					case 103:
						ret = 1;   // Always allowed
						break;
					case 104:
						// Depend on the auto-update setting.
						ret = (settings.getAutomaticUpdateType() == ApplicationSettings.AutomaticUpdateType.ALL_OPERATORS ? 1 : 2);
						break;
					case 105:
						ret = 1;
						break;
				}
				break;
		}
		
		return ret;
	}

	public synchronized final void allowUpdate() {
		allowed = true;
	}

	public synchronized final void denyUpdate() {
		allowed = false;
	}

	public synchronized final boolean isAllowed() {
		return allowed;
	}

	/**
	 * Returns 0 if not connected, 4 if roaming and 1 otherwise.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

		int connectionType;
		// A network that is still connecting already counts as connected.
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			if (activeNetwork.isRoaming()) {
				connectionType = 4;
			} else {
				connectionType = 1;
			}                
		} else {
			connectionType = 0;
		}
		
		return connectionType;
	}
}
