/*
 * Long-running service that keeps a foreground notification in line with the current subscription
 * and feature state. Starts of the service and changes to application control settings both post
 * one delayed MSG_UPDATE_STATE message, so calls within two seconds merge into one refresh.
 * handleMessage takes a snapshot of the state in a ProtectionServiceConfiguration, maps it to a
 * notification code, and either goes to the foreground with that notification or leaves it when
 * the code is -1. The service also starts itself again when its own package changes.
 */
package com.telteno.ms.engine;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.telteno.applicationcontrol.IApplicationControl;
import com.telteno.applicationcontrol.OnApplicationControlSettingsChangedListener;
import com.telteno.common.BuildConfiguration;
import com.telteno.common.DeviceInformation;
import com.telteno.common.NotificationHandler;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.SubscriptionManager;
import com.telteno.core.feature.Feature;

import java.util.LinkedList;
import java.util.List;

public class ProtectionService extends Service implements OnApplicationControlSettingsChangedListener, android.os.Handler.Callback {

	/**
	 * Holds the state read at one refresh, so the code mapping works on a single consistent set of
	 * values.
	 */
	public static class ProtectionServiceConfiguration {

		public ProtectionServiceConfiguration(boolean _subscriptionValid, boolean _browsingProtection, boolean _parentalControl, ExpirationInfo.Status _status, boolean _startupEnabled, boolean _adminEnabled) {
			subscriptionValid = _subscriptionValid;
			browsingProtection = _browsingProtection;
			parentalControl = _parentalControl;
			status = _status;
			startupEnabled = _startupEnabled;
			adminEnabled = _adminEnabled;
		}

		boolean subscriptionValid;
		boolean browsingProtection;
		boolean parentalControl;
		ExpirationInfo.Status status;
		boolean startupEnabled;
		boolean adminEnabled;
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, ProtectionService.class);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(this);

		packageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// Package broadcasts carry the package name as the scheme-specific part of the
				// data URI, which is why the filter below needs the package scheme.
				String pkg = intent.getData().getSchemeSpecificPart();
				if (ctx.getPackageName().equals(pkg)) {
					/* This is us, re-start. */
					ProtectionService.start(ctx);
				}
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);

		// Registered here and removed in onDestroy; the two must stay paired, or the engine keeps
		// a listener on a dead service.
		RuntimeEngine.getInstance().getApplicationControl().addSettingsListener(this);
		
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(packageReceiver);
		RuntimeEngine.getInstance().getApplicationControl().removeSettingsListener(this);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// At most one refresh is pending; further calls within 2000 ms neither add a message nor
		// move the delay.
		if (handler != null && !handler.hasMessages(MSG_UPDATE_STATE)) {
			handler.sendEmptyMessageDelayed(MSG_UPDATE_STATE, 2000);
		}
		// Sticky, so the system starts the service again after killing it.
		return START_STICKY;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_UPDATE_STATE) {
			SubscriptionManager man = SubscriptionManager.getInstance();
			BuildConfiguration c = BuildConfiguration.getInstance();

			// Also counts as valid when the timer limit resource still equals
			// BuildConfiguration.Default.
			boolean validSubscription = 
					c.isFeatureAllowed(man.getExpirationInfo(), man.getServiceState()) 
					||
					c.resources.getInteger(R.integer.police_admin_timer_max_limit) == BuildConfiguration.Default;
			ProtectionServiceConfiguration psc = new ProtectionServiceConfiguration(
					validSubscription,
					Feature.BROWSING_PROTECTION.isActive(this),
					Feature.PARENTAL_CONTROL.isActive(this),
					man.getExpirationInfo().status,
					BuildConfiguration.getInstance().resources.getBoolean(R.bool.police_active_application_startup_enabled),
					RuntimeEngine.getInstance().localStats.isAdminEnabled());

			/* -1 means no notification. */
			int notificationCode;

			// Trial and Valid always use the computed code; Free and Expired give -20, and
			// ExpiresSoon and ExpiresVerySoon give -2, when startup is disabled and the
			// subscription is valid, otherwise the computed code; any other status gives -1. For
			// example, Expired with startup disabled and a valid subscription gives -20.
			switch (psc.status) {
			case Trial        : /* Fall through. */
			case Valid        : notificationCode = computeNotificationCode(psc);                                               break;
			case Free         : /* Fall through. */
			case Expired      : if (!psc.startupEnabled && psc.subscriptionValid) notificationCode = -20;         else notificationCode = computeNotificationCode(psc); break;
			case ExpiresSoon  : /* Fall through. */
			case ExpiresVerySoon: if (!psc.startupEnabled && psc.subscriptionValid) notificationCode = -2;    else notificationCode = computeNotificationCode(psc); break;
			default           : notificationCode = -1; break;
			}

			boolean queryApplications = false;
			List<Object> properties = new LinkedList<Object>();
			// Code -45 also carries used time and the active flag as properties; -20, -2 and -47
			// only ask for an application query.
			if (notificationCode == -45) {
				IApplicationControl appControl = RuntimeEngine.getInstance().getApplicationControl();
				properties.add(Integer.valueOf(appControl.getUsedTime()));
				properties.add(Boolean.valueOf(appControl.isActive()));
				queryApplications = true;
			} else if (notificationCode == -20 || notificationCode == -2 || notificationCode == -47) {
				queryApplications = true;
			}

			if (notificationCode != -1) {
				Notification notification = new NotificationHandler(MobileSecurityApplication.getInstance()).createNotification(notificationCode, queryApplications, properties.toArray());
				// The fixed id means each refresh replaces the same notification instead of adding
				// one.
				startForeground(-23, notification);
			} else {
				// Passing true also removes the notification that was shown before.
				stopForeground(true);
			}

			return true;
		}
		return false;
	}
	
	/**
	 * Checks in order: parental control gives -47 when application control is enabled and -45
	 * otherwise, then admin gives -46, then browsing protection gives -44 only below API 23. For
	 * example, browsing protection alone on API 22 gives -44, and on API 23 gives -1.
	 */
	private static int computeNotificationCode(ProtectionServiceConfiguration psc) {
		int code;
		if (psc.parentalControl) {
			if (RuntimeEngine.getInstance().getApplicationControl().isEnabled())
				code = -47;
			else
				code = -45;
		} else if (psc.adminEnabled) {
			code = -46;
		} else if (psc.browsingProtection && DeviceInformation.getSdkVersion() < 23) {
			code = -44;
		} else {
			code = -1;
		}
		return code;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is used only through startService.
		return null;
	}

	@Override
	public final void onSettingsChanged(boolean hasRestrictedApps) {
		if (handler != null && !handler.hasMessages(MSG_UPDATE_STATE)) {
			handler.sendEmptyMessageDelayed(MSG_UPDATE_STATE, 2000);
		}
	}

	private Handler handler;
	private BroadcastReceiver packageReceiver;

	private static final int MSG_UPDATE_STATE = 1;
}
