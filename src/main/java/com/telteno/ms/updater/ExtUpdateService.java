/*
 * A bound service that lets a client register a callback and then starts UpdaterService. While
 * registered, it listens to UpdaterManagerClient events. The first event that ends the session
 * sends its result code to the callback, detaches from the client and clears the callback. Each
 * registration therefore reports at most one onFinished.
 */
package com.telteno.ms.updater;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telteno.updater.IUpdateManagerListener;
import com.telteno.updater.UpdateInfoParameters;
import com.telteno.updater.UpdateProgressInfo;
import com.telteno.updater.UpdaterService;

public class ExtUpdateService extends Service implements IUpdateManagerListener {

	private int serviceType = 1;
	IExtUpdateCallback callback = null;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * A RemoteException from the caller is ignored, so the listener is still removed and the
	 * callback still cleared.
	 */
	private synchronized void finishUpdate(int result) {
		if (callback != null) {
			try {
				callback.onFinished(result);
			} catch (RemoteException e) {
			}
		}

		UpdaterManagerClient.getInstance().removeListener(this);
		callback = null;
	}

	@Override
	public final void onUpdateProgress(UpdateProgressInfo progressInfo) {
	}

	@Override
	public final void onUpdateFinished(int result) {
		// A result of 1 leaves the session open. Any other value is reported and ends it.
		if (result != 1) {
			finishUpdate(result);
		}
	}

	@Override
	public final void onUpdateInfoReceived(int result,
			UpdateInfoParameters updateInfo) {
		if (result != 1) {
			finishUpdate(result);
		}
	}

	@Override
	public final void onUpdateFailed(int result) {
		// A failure always ends the session, whatever its code.
		finishUpdate(result);
	}

	@Override
	public final void onUpdateStarted(int result) {
	}

	private IExtUpdateManager.Stub binder = new IExtUpdateManager.Stub() {
		@Override
		public final void register(IExtUpdateCallback callback) {
			// A later register replaces the earlier callback, so only the latest caller is
			// notified. finishUpdate runs under the client's lock as well.
			synchronized (UpdaterManagerClient.getInstance()) {
				ExtUpdateService.this.callback = callback;
				UpdaterManagerClient.getInstance().addListener(ExtUpdateService.this);
			}

			Intent startIntent = new Intent(ExtUpdateService.this, UpdaterService.class);
			// serviceType is 1 and is not changed anywhere in this class.
			startIntent.putExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE", serviceType);
			startService(startIntent);
		}
	};

}
