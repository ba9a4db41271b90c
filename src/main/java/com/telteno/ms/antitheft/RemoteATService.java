/*
 * Foreground service that receives remote anti-theft intents, stores each as a request row and
 * hands it to a RemoteATManager. onStartCommand handles three cases. A CHECK action or null intent
 * redispatches stored requests that have no running command. USER_PRESENT clears the lock state
 * and drops or stops pending work. The command actions insert and dispatch a new request.
 * checkTask, run on the service's looper, either stops the alarm after a USER_PRESENT pass or
 * stops the service once no requests remain, and each request deletion reposts it through
 * onRequestDeleted.
 */
package com.telteno.ms.antitheft;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.DeviceLocker;
import com.telteno.common.NotificationHandler;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Collection;

public class RemoteATService extends Service
		implements RemoteATDatabase.RequestDBListener {
	
	private RemoteATManager manager;
	private Handler handler;
	/**
	 * Set by the USER_PRESENT pass so that the next checkTask run stops the alarm instead of
	 * checking whether the service should stop.
	 */
	private boolean pendingCheck;
	
	@Override
	public synchronized void onCreate() {
		super.onCreate();
		// The same id is used for building the notification and for startForeground.
		final int id = -23;
		NotificationHandler notificationHandler = new NotificationHandler(MobileSecurityApplication.getInstance());
		Notification notification = notificationHandler.createNotification(id, false);
		startForeground(id, notification);
		manager = new RemoteATManager();
		// Bound to the looper of the thread running onCreate, so checkTask runs there.
		handler = new Handler(Looper.myLooper());
		RemoteATDatabase.getInstance().setService(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// Clears any queued check so at most one check is pending after this start.
		handler.removeCallbacks(checkTask);
		
		// START_STICKY restarts arrive with a null intent, which is treated as a check.
		if (intent == null || "com.telteno.ms.remote.at.CHECK".equals(intent.getAction())) {
			// Check if any request is not being dispatched
			boolean dispatched = false;
			Collection<Long> requests = RemoteATDatabase.getInstance().listRequestIds();
			if (requests != null) {
				for (long timestamp : requests) {
					if (!manager.containsCommand(timestamp)) {
						// Redispatched requests get an empty lock key, because the key is never
						// stored.
						manager.dispatchRequest(timestamp, "");
						dispatched = true;
					}
				}
			}
			// When nothing was dispatched, the check may stop the service if the table is empty.
			if (!dispatched)
				handler.post(checkTask);
		} else if ("com.telteno.ms.remote.at.USER_PRESENT".equals(intent.getAction())) {
			if (DeviceLocker.getInstance().isLocked())
				DeviceLocker.getInstance().clearLockState();
			// Check if there is any request is being dispatched
			if (RemoteATDatabase.getInstance().getRequestCount() > 0) {
				// Set before the deletes below, because each delete posts checkTask through
				// onRequestDeleted, and that run must stop the alarm.
				pendingCheck = true;
				// drop stored requests that are not dispatched and stop alarm commands (type 3)
				Collection<Long> requests = RemoteATDatabase.getInstance().listRequestIds();
				if (requests != null) {
					for (long timestamp : requests) {
						if (!manager.containsCommand(timestamp)) {
							RemoteATDatabase.getInstance().deleteRequest(timestamp);
							continue;
						}
						ATCommand command = manager.commands.get(timestamp);
						// Alarm commands (type 3) are stopped and their rows deleted.
						if (command != null && command.getCommandType() == 3) {
							command.onStop();
							manager.commands.remove(timestamp);
							RemoteATDatabase.getInstance().deleteRequest(timestamp);
						}
					}
				}
			} else
				handler.post(checkTask);
		} else {
			// Stays -1 for an unrecognised action or a failed insert, which leads to the check
			// below.
			long timestamp = -1;
			int commandType = 0;
			String action = intent.getAction();
			if ("com.telteno.ms.remote.at.LOCATE".equals(action))
				commandType = 4;
			else if ("com.telteno.ms.remote.at.LOCK".equals(action))
				commandType = 1;
			else if ("com.telteno.ms.remote.at.WIPE".equals(action))
				commandType = 2;
			else if ("com.telteno.ms.remote.at.ALARM".equals(action))
				commandType = 3;
			else if ("com.telteno.ms.remote.at.RESET".equals(action))
				commandType = 5;
			else if ("com.telteno.ms.remote.at.ALARM_OFF".equals(action))
				commandType = 6;
			else if ("com.telteno.ms.remote.at.SIM_CHANGE_LOCK".equals(action))
				commandType = 8;
			if (commandType != 0) {
				String replyAddress = intent.getStringExtra("extra.at.reply.addr");
				String adminId = intent.getStringExtra("extra.at.admin.id");
				String extra = intent.getStringExtra("extra.at.extra");
				// The extra string is stored as the reply body, so for a LOCK action a non-empty
				// extra selects LockCommand when finder is disabled.
				timestamp = RemoteATDatabase.getInstance().insertRequest(commandType, adminId, replyAddress, extra);
			}
			if (timestamp != -1) {
				// dispatch the request right now
				String lockKey = intent.getStringExtra("extra.at.lock.key");
				manager.dispatchRequest(timestamp, lockKey);
			} else
				handler.post(checkTask);
		}
		// Sticky, so the system restarts the service with a null intent after killing it.
		return START_STICKY;
	}
	
	@Override
	public synchronized void onDestroy() {
		// Cleared first so deletes made while stopping do not call back into this service. manager
		// is then nulled, which onRequestDeleted checks.
		RemoteATDatabase.getInstance().setService(null);
		handler.removeCallbacks(checkTask);
		manager.stop();
		manager = null;
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final Runnable checkTask = new Runnable() {
		@Override
		public void run() {
			if (pendingCheck) {
				pendingCheck = false;
				AntiTheft.getInstance().getSoundAlarmFeature().stopAlarm();
			} else {
				// If there is no request, stop the service
				if (RemoteATDatabase.getInstance().getRequestCount() == 0)
					stopSelf();
			}
		}
	};
	
	@Override
	public final synchronized void onRequestDeleted(long id) {
		if (manager != null) {
			manager.removeCommand(id);
			handler.removeCallbacks(checkTask);
			handler.post(checkTask);
		}
	}
}
