/*
 * Starts and binds the service that answers ORSP queries, and hands the resulting OrspCaller to a
 * subclass. bind reads a two-entry credential array and a URL from app resources and puts them in
 * intent extras. It then starts the service and binds with the interface name as action. The
 * connection forwards a caller to onConnected, or unbinds when the connected component is not the
 * SP-API service. bind and unbind synchronize on the connector.
 */
package com.telteno.ms.reputation.orsp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.spapi.IOrsp;
import com.telteno.spapi.OrspNrsCategory;
import com.telteno.spapi.SpApiService;

public abstract class OrspConnector {
	private final ServiceConnection connection;

	private final MobileSecurityApplication app;

	private final String tag = "OrspConnector";

	public OrspConnector() {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// Only the SP-API service yields a caller; otherwise drop the binding.
				OrspCaller ac = OrspCaller.create(className, service);
				if (ac == null) {
					OrspConnector.this.unbind();
				} else
					onConnected(ac);
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Notify connector about disconnection
				OrspConnector.this.onDisconnected();
			}
		};

		app = MobileSecurityApplication.getInstance();
	}

	public abstract void onConnected(OrspCaller caller);

	public abstract void onDisconnected();

	public final synchronized boolean bind() {
		Intent intent = new Intent(app, SpApiService.class);

		String[] up = app.getResources().getStringArray(fsms.in.R.array.preference_orsp_user_passwd);
		String doormanUrl = app.getResources().getString(fsms.in.R.string.PREF_APP_DOORMAN_URL);

		// Binding is refused unless the array holds exactly two entries, user then password, and
		// the URL is non-empty.
		if (up == null || up.length != 2 || doormanUrl == null || doormanUrl.isEmpty())
			return false;

		intent.putExtra("INTENT_EXTRA_DOORMAN_URL", doormanUrl);
		intent.putExtra("INTENT_EXTRA_USER", up[0]);
		intent.putExtra("INTENT_EXTRA_PASSWD", up[1]);

		String action = IOrsp.class.getName();

		app.startService(intent);

		intent.setAction(action);
		// Flag 0 omits BIND_AUTO_CREATE, so binding relies on the startService call above having
		// created the service.
		return app.bindService(intent, connection, 0);
	}

	public final synchronized void unbind() {
		app.unbindService(connection);
	}

	public static final class OrspCategoryAdapter {
		public final String name;
		public final int value;

		/**
		 * A null category becomes name null and value -1.
		 */
		OrspCategoryAdapter(OrspNrsCategory cat) {
			if (cat != null) {
				name = cat.name;
				value = cat.value;
			} else {
				name = null;
				value = -1;
			}
		}
	}
}
