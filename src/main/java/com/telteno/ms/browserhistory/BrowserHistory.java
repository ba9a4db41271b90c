package com.telteno.ms.browserhistory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.telteno.common.DeviceInformation;
import com.telteno.common.Utility;
import com.telteno.ms.reputation.IRequestCallback;
import com.telteno.ms.reputation.IWebReputation;
import com.telteno.ms.reputation.RequestResponse;
import com.telteno.ms.reputation.WebReputationService;
import com.telteno.ms.ui.BrowsingWarningActivityAOSP;
import com.telteno.ms.ui.BrowsingWarningActivityChrome;
import com.telteno.ms.ui.FsmsToastBanking;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class BrowserHistory {

	private static BrowserHistory[] instances = { null, null };
	private static final RemoteCallbackList<ISafeBrowsingServiceCallback> callbacks = new RemoteCallbackList<ISafeBrowsingServiceCallback>();
	private static volatile boolean running = false;
	private static int pendingCount;

	public static boolean isPending() {
		return pendingCount != 0;
	}

	/**
	 * Slot 0 holds the default browser and slot 1 holds Chrome. A slot stays null when
	 * BrowserItem.create finds no browser.
	 */
	static synchronized void init(SafeBrowsingService service) {
		for (int i = 0; i < instances.length; ++i) {
			if (instances[i] == null) {
				final BrowserHistory item = new BrowserHistory(service, i);
				if (item.item != null) {
					instances[i] = item;
				}
			}
		}
	}

	static boolean isSupportedBrowser(String packageName) {
		return "com.android.chrome".equalsIgnoreCase(packageName) || "com.android.browser".equalsIgnoreCase(packageName)
				|| "com.google.android.browser".equalsIgnoreCase(packageName)
				|| "com.sec.android.app.sbrowser".equalsIgnoreCase(packageName);

	}

	static synchronized void enableAll() {
		running = true;
		for (BrowserHistory i : instances) {
			if (i != null)
				i.start();
		}
	}

	/**
	 * Only Chrome (slot 1) is rebuilt on package changes. A new instance is started only if
	 * enableAll has run and disableAll has not.
	 */
	static synchronized void updateChrome(Context context, String updatedPackageName) {
		final String chromePackageName = "com.android.chrome";
		final int bi = 1;
		if (!chromePackageName.equalsIgnoreCase(updatedPackageName)) {
			return;
		}

		if (DeviceInformation.isPackageEnabled(context, updatedPackageName)) {
			if (instances[bi] == null) {
				final BrowserHistory item = new BrowserHistory(context, bi);
				if (item.item != null) {
					instances[bi] = item;
				}
			}
			if (instances[bi] != null && running)
				instances[bi].start();
		} else {
			if (instances[bi] != null) {
				instances[bi].stop();
				instances[bi] = null;
			}
		}
	}

	static synchronized void pauseAll() {
		for (BrowserHistory i : instances) {
			if (i != null)
				i.pause();
		}
	}

	static synchronized void resumeAll() {
		// Empty slots are counted down at once. isPending stays true until decrementPending has
		// been called once for each live instance.
		pendingCount = instances.length;
		for (BrowserHistory i : instances) {
			if (i != null)
				i.resume();
			else
				decrementPending();
		}
	}

	static synchronized void decrementPending() {
		--pendingCount;
	}

	static synchronized void disableAll() {
		running = false;
		for (BrowserHistory i : instances) {
			if (i != null)
				i.stop();
		}
		instances[0] = null;
		instances[1] = null;
	}

	/**
	 * Callbacks are accepted only when slot 0 has a device suffix.
	 */
	static synchronized boolean registerCallback(ISafeBrowsingServiceCallback callback) {
		final BrowserHistory item = instances[0];
		if (item != null && item.item.browser.hasDeviceSuffix()) {
			return callbacks.register(callback);
		}
		return false;
	}

	static synchronized boolean unregisterCallback(ISafeBrowsingServiceCallback callback) {
		final BrowserHistory item = instances[0];
		if (item != null && item.item.browser.hasDeviceSuffix()) {
			return callbacks.unregister(callback);
		}
		return false;
	}

	final void broadcastState(int state, int duration) {
		synchronized (BrowserHistory.class) {
			// The reputation service is bound lazily, on the first state 2, and the bound flag
			// keeps it to a single bind.
			if (!bound && state == 2) {
				context.bindService(new Intent(context, WebReputationService.class), connection, Context.BIND_AUTO_CREATE);
				bound = true;
			}

			if (item.browser.hasDeviceSuffix()) {
				// beginBroadcast must always be paired with finishBroadcast. Items are fetched by
				// index, counting down to 0.
				for (int i = callbacks.beginBroadcast(); i > 0; --i)
					try {
						callbacks.getBroadcastItem(i - 1).onStatusChanged(state, duration);
					} catch (RemoteException e) {
					}
				callbacks.finishBroadcast();
			}

			// On state 3, or when nothing is pending, the external broadcast sends 2 if nothing is
			// pending and 1 otherwise.
			if (state == 3 || pendingCount == 0) {
				Intent intent = new Intent("browsing_history_state_change");
				intent.putExtra("browsing_history_extra_state", pendingCount == 0 ? 2 : 1);
				context.sendBroadcast(intent, "com.telteno.ms.telteno_pc.permission.USE_OVER_IPC");
			}
		}
	}

	static void sendStateBroadcast(SafeBrowsingService service, int status) {
		Intent intent = new Intent("browsing_history_state_change");
		intent.putExtra("browsing_history_extra_state", status);
		service.sendBroadcast(intent, "com.telteno.ms.telteno_pc.permission.USE_OVER_IPC");
	}

	private final Context context;
	private final Requester requester;
	private final Intent warningIntent;
	private IWebReputation reputation;
	private BrowsingHistoryHandler handler;
	private volatile boolean started;
	private volatile boolean bound;
	private CountDownLatch bindLatch;
	private final ServiceConnection connection;

	final BrowserItem item;

	private BrowserHistory(Context context, int browserIndex) {
		final BrowserHistory owner = this;
		this.connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				synchronized (BrowserHistory.class) {
					if (instances == null) {
						return;
					}
					owner.reputation = IWebReputation.Stub.asInterface(service);
					owner.bindLatch.countDown();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				synchronized (BrowserHistory.class) {
					owner.reputation = null;
					owner.stop();
					// A fresh latch makes later checkUrl calls wait again for a reconnect. stop
					// also unbinds the service.
					owner.bindLatch = new CountDownLatch(1);
				}
			}
		};
		this.context = context.getApplicationContext();
		this.requester = new Requester();
		this.warningIntent = new Intent(this.context,
				(browserIndex == 1) ? BrowsingWarningActivityChrome.class : BrowsingWarningActivityAOSP.class);
		this.warningIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		this.item = BrowserItem.create(context, browserIndex);
		this.bindLatch = new CountDownLatch(1);
	}

	private synchronized void start() {
		if (!started) {
			started = true;
			handler = new BrowsingHistoryHandler(context, requester, item, this);
		}
	}

	/**
	 * Unregisters the content observer before sending event 3, so no new change events arrive
	 * while the flow stops. The service is unbound only if broadcastState bound it.
	 */
	final synchronized void stop() {
		started = false;
		if (handler != null) {
			handler.contentResolver.unregisterContentObserver(handler);
			handler.flow.sendEvent(3);
			handler = null;
		}
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
	}

	private synchronized void pause() {
		if (handler != null) {
			handler.flow.sendEvent(5);
		}
	}

	private synchronized void resume() {
		if (handler != null) {
			handler.flow.sendEvent(6);
		}
	}

	final class Requester extends IRequestCallback.Stub implements BrowsingHistoryHandler.IRequester {
		private BrowserHistory owner;
		private String lastUrl = "";

		Requester() {
			this.owner = BrowserHistory.this;
		}

		@Override
		public final boolean checkUrl(String url) {
			if (!owner.started)
				return false;

			// Waits up to 10 s outside the class lock, because onServiceConnected takes that lock
			// to count the latch down. An interrupt or timeout falls through to the check below,
			// which returns false.
			if (owner.reputation == null) {
				try {
					owner.bindLatch.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			synchronized (BrowserHistory.class) {
				if (owner.reputation != null)
					try {
						owner.reputation.query(this, url);
						return true;
					} catch (RemoteException e) {
						return false;
					}
				return false;
			}
		}

		@Override
		public final void onResult(RequestResponse response) {
			if (!owner.started) {
				return;
			}
			updateLastUrl(response);

			// The started flag is checked again because updateLastUrl may block on the lock or
			// show a toast in between.
			if (response.status == 0) {
				if (!owner.started) {
					return;
				}
				// Categories 4 through 7 never raise a warning.
				final boolean shouldWarn = response.category != 4
						&& response.category != 5
						&& response.category != 6
						&& response.category != 7;
				final BrowsingHistoryHandler currentHandler = owner.handler;
				if (currentHandler != null) {
					boolean needCheck = currentHandler.process(response.url, shouldWarn);
					if (needCheck && shouldWarn) {
						final BrowserItem item = owner.item;
						// Before API 20, the warning is shown only while this browser is the top
						// activity.
						if (DeviceInformation.getSdkVersion() >= 20
								|| Utility.getTopActivity(owner.context).getPackageName().equals(item.browser.packageName)) {
							owner.item.browser.trackMalicious(owner.context);
							owner.warningIntent.putExtra("extra_url", response.url);
							owner.context.startActivity(owner.warningIntent);
						}

					}
				}
			} else {
				final BrowsingHistoryHandler currentHandler = owner.handler;
				if (currentHandler != null) {
					currentHandler.process(response.url, true);
				}
			}
		}

		private synchronized void updateLastUrl(RequestResponse response) {
			if (!owner.item.browser.supportsDateOrder()) {
				return;
			}
			// only show toast if this browser is in the foreground (always assumed from API 20 on)
			final BrowserItem item = owner.item;
			if (DeviceInformation.getSdkVersion() >= 20
					|| Utility.getTopActivity(owner.context).getPackageName().equals(item.browser.packageName)) {
				// show toast if response was for bank and it's not for previous
				// item in history
				if ((response.category == 7 && response.status == 0 && !lastUrl
						.equals(response.redirectUrl))) {
					FsmsToastBanking toast = new FsmsToastBanking();
					toast.show();
					owner.item.browser.trackSafeBankingToast(owner.context);
				}
			}

			// The redirect URL of the last banking hit is remembered so the same page does not
			// show the toast twice. Example: two responses in a row with category 7 and the same
			// redirectUrl show one toast. Any other response resets lastUrl to "".
			lastUrl = (response.status == 0 && response.redirectUrl != null && response.category == 7) ? response.redirectUrl
					: "";
		}
	};
}
