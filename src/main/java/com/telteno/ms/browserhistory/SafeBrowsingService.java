package com.telteno.ms.browserhistory;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.telteno.common.PackageUtility;

import java.util.List;

/**
 * Watches the history of the other browsers while browsing protection is on. CONFIGURE turns the
 * watchers on or off, RESET rebuilds them; the screen turning off and on pauses and resumes them,
 * and a changed Chrome package rebuilds Chrome's watcher.
 */
public class SafeBrowsingService extends Service {
	private static final String ACTION_CONFIGURE = "com.telteno.ms.browserhistory.action.CONFIGURE";
	private static final String ACTION_RESET = "com.telteno.ms.browserhistory.action.RESET";

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				BrowserHistory.pauseAll();
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				BrowserHistory.resumeAll();
			}
		}
	};

	private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getData() != null) {
				BrowserHistory.updateChrome(context, intent.getData().getSchemeSpecificPart());
			}
		}
	};

	private final ISafeBrowsingService.Stub binder = new ISafeBrowsingService.Stub() {
		@Override
		public List<String> getBrowserPackages() {
			return PackageUtility.getAllBrowserPackages(SafeBrowsingService.this);
		}

		@Override
		public void registerCallback(ISafeBrowsingServiceCallback callback) {
			BrowserHistory.registerCallback(callback);
		}

		@Override
		public void unregisterCallback(ISafeBrowsingServiceCallback callback) {
			BrowserHistory.unregisterCallback(callback);
		}
	};

	/**
	 * After an OS update the watchers built for the old system are dropped; the next CONFIGURE
	 * builds them anew.
	 */
	public static void clearUsageStats(int oldApiVersion) {
		BrowserHistory.disableAll();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screen.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, screen);
		IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packages.addAction(Intent.ACTION_PACKAGE_CHANGED);
		packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packages.addDataScheme("package");
		registerReceiver(packageReceiver, packages);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CONFIGURE.equals(intent.getAction())) {
				if (intent.getBooleanExtra("settings.is.enabled", false)) {
					BrowserHistory.init(this);
					BrowserHistory.enableAll();
				} else {
					BrowserHistory.disableAll();
					BrowserHistory.sendStateBroadcast(this, 0);
				}
			} else if (ACTION_RESET.equals(intent.getAction())) {
				BrowserHistory.disableAll();
				BrowserHistory.init(this);
				BrowserHistory.enableAll();
			}
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		unregisterReceiver(packageReceiver);
		BrowserHistory.disableAll();
		super.onDestroy();
	}
}
