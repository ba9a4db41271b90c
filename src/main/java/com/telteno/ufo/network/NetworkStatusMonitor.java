package com.telteno.ufo.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.UltralightService;

/**
 * Process-wide singleton that tracks the network status and decides whether network use is
 * allowed.
 */
public final class NetworkStatusMonitor {
	public enum NetworkStatus {
		UNKNOWN,
		NO_CONNECTIVITY,
		WIFI_AVAILABLE,
		MOBILEDATA_AVAILABLE,
		OTHER_CONNECTION_AVAILABLE,
		PERMISSION_DENIED,		
		MOBILEDATA_ROAMING,
		OTHER_CONNECTION_ROAMING,
	};
	
	private static final NetworkStatusMonitor instance = new NetworkStatusMonitor();
	private static ConnectionChecker connectionChecker = null;
	private boolean monitoring = false;
	public NetworkStatus status = NetworkStatus.UNKNOWN; // calls to isNetworkAllowed that require the status should ensure it's up to date with updateStatus()
	
	/**
	 * Creates the shared checker on first call. updateStatus and detectStatus dereference
	 * connectionChecker, so this must run before them.
	 */
	public static final synchronized NetworkStatusMonitor getInstance() {
		if (connectionChecker == null)
			connectionChecker = instance.new ConnectionChecker();
		
		return instance;
	}
	
	/**
	 * PERMISSION_DENIED is terminal: once set, later calls return at once and the status is never
	 * detected again.
	 */
	public final synchronized void updateStatus(Context ctx) {
		// Updates the status of the network connection,
		// taking into account the connection state
		// and whether data roaming is enabled.
		if (status == NetworkStatus.PERMISSION_DENIED)
			return; // no permission for monitoring network changes (mainly network state)
		
		// Reading network state without permission throws SecurityException. It is recorded as a
		// status rather than propagated.
		try {
			status = detectStatus(ctx);
		} catch (SecurityException e) {
			status = NetworkStatus.PERMISSION_DENIED;
		}
		
		// Roaming states never remain in status. They become NO_CONNECTIVITY when data roaming is
		// off, else the matching AVAILABLE state.
		if (status == NetworkStatus.MOBILEDATA_ROAMING || status ==  NetworkStatus.OTHER_CONNECTION_ROAMING) {
			if (!connectionChecker.isDataRoamingEnabled(ctx)) {
				status = NetworkStatus.NO_CONNECTIVITY;
			} else {
				if (status == NetworkStatus.MOBILEDATA_ROAMING) {
					status = NetworkStatus.MOBILEDATA_AVAILABLE;
				} else if (status == NetworkStatus.OTHER_CONNECTION_ROAMING) {
					status = NetworkStatus.OTHER_CONNECTION_AVAILABLE;
				}
			}
		}
	}

	/**
	 * Refreshes when the status was never read or no broadcasts are keeping it current. Mobile
	 * data is allowed only when the stored ULSETT_a3 flag is true. NO_CONNECTIVITY gives false.
	 */
	public final synchronized boolean isNetworkAllowed(Context ctx) {
		if ((status == NetworkStatus.UNKNOWN) || !isMonitoring()) {
			updateStatus(ctx);
		}

		if (status == NetworkStatus.PERMISSION_DENIED) {
			return true; // allowed when the network state can't be read
		} else if (status == NetworkStatus.WIFI_AVAILABLE || status == NetworkStatus.OTHER_CONNECTION_AVAILABLE) {
			return true; // always allowed on Wi-Fi or unspecified network
		} else if (status == NetworkStatus.MOBILEDATA_AVAILABLE) {
			return PersistentStorage.getInstance().getBoolean("ULSETT_a3");
		} else {
			return false; // otherwise not allowed
		}
	}
	
	/**
	 * Monitoring is switched back off when permission is missing, so broadcast receivers skip the
	 * refresh and the service start.
	 */
	public final synchronized void activate(UltralightService owner) {
		// mark this object as monitoring
		monitoring = true;
		
		updateStatus(owner);
		
		if (status == NetworkStatus.PERMISSION_DENIED) {
			monitoring = false;
		}
	}
	
	public final synchronized void deactivate() {
		monitoring = false;
	}
	
	public final synchronized boolean isMonitoring() {
		return monitoring;
	}
	
	/**
	 * Wi-Fi is checked first, so a device with both Wi-Fi and mobile connected reports
	 * WIFI_AVAILABLE.
	 */
	private static NetworkStatus detectStatus(Context ctx) {
		// Detects the actual connection state and whether the connection is roaming.
		// -100 checks the currently active network.
		if (connectionChecker.isConnected(ctx, ConnectivityManager.TYPE_WIFI)) {
			return NetworkStatus.WIFI_AVAILABLE;
		}
		else if (connectionChecker.isConnected(ctx, ConnectivityManager.TYPE_MOBILE)) {
			if (connectionChecker.isRoaming(ctx, ConnectivityManager.TYPE_MOBILE))
				return NetworkStatus.MOBILEDATA_ROAMING;
			return NetworkStatus.MOBILEDATA_AVAILABLE;
		}
		else if (connectionChecker.isConnected(ctx, -100)) {
			if (connectionChecker.isRoaming(ctx, -100))
				return NetworkStatus.OTHER_CONNECTION_ROAMING;
			return NetworkStatus.OTHER_CONNECTION_AVAILABLE;
		}
		return NetworkStatus.NO_CONNECTIVITY;
	}

	public class ConnectionChecker implements IConnectionChecker {
		private NetworkStatusMonitor monitor = NetworkStatusMonitor.this;
		private ConnectivityManager cm = null;
		
		protected ConnectionChecker() {};

		@Override
		public final boolean isConnected(Context ctx, int connectionType) {
			NetworkInfo ni;
			// The ConnectivityManager is fetched from the first context passed in and cached for
			// all later calls.
			if (cm == null) { // reuse the instance in case it's already created. 
				cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			}

			if (connectionType != -100) {
				ni = cm.getNetworkInfo(connectionType);
			} else {
				ni = cm.getActiveNetworkInfo();
			}

			// A missing NetworkInfo for the type counts as not connected.
			return (ni != null && ni.isConnected());
		}

		@Override
		public final boolean isRoaming(Context ctx, int connectionType) {
			if (cm == null) { // reuse the instance in case it's already created. 
				cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			NetworkInfo ni;

			if (connectionType != -100) {
				ni = cm.getNetworkInfo(connectionType);
			} else {
				ni = cm.getActiveNetworkInfo();
			}

			return (ni != null && ni.isRoaming());
		}

		@Override
		public final boolean isDataRoamingEnabled(Context ctx) {
			try {
				// Only a stored value of 1 counts as enabled. A missing setting counts as
				// disabled.
				return 1 == (Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.DATA_ROAMING));
			} catch (Settings.SettingNotFoundException e) {
				return false;
			}
		}	
	}
	
	public interface IConnectionChecker {
		public abstract boolean isDataRoamingEnabled(Context ctx);
		public abstract boolean isRoaming(Context ctx, int connectionType);
		public abstract boolean isConnected(Context ctx, int connectionType);
	}
}
