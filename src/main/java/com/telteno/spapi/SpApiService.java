/*
 * Android service that owns one SpApiImpl, passes it the access server URL and credentials from
 * start intents, and returns it as the binder for IOrsp binds.
 */
package com.telteno.spapi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SpApiService extends Service {

	private SpApiImpl impl;

	@Override
	public void onCreate() {
		super.onCreate();
		impl = new SpApiImpl(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new StringBuilder("onStartCommand, intent: ").append(intent).append(", flags: ").append(flags).append(", startId: ").append(startId);
		// Each non-null start intent replaces the credentials and starts a new authentication. A
		// null intent, which a START_STICKY (1) restart can deliver, changes nothing.
		if (intent != null) {
			String doormanUrl = intent.getStringExtra("INTENT_EXTRA_DOORMAN_URL");
			String user = intent.getStringExtra("INTENT_EXTRA_USER");
			String password = intent.getStringExtra("INTENT_EXTRA_PASSWD");
			impl.user = user;
			impl.password = password;
			impl.doormanUrl = doormanUrl;
			impl.handler.sendEmptyMessage(1);
		}
		return 1;
	}

	@Override
	public IBinder onBind(Intent intent) {
		intent.getAction();
		if (IOrsp.class.getName().equals(intent.getAction())) {
			return impl;
		}
		intent.getAction();
		return null;
	}
}
