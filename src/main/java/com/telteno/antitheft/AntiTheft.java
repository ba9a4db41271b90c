/*
 * Process-wide singleton that coordinates the anti-theft features. start registers the SMS
 * handler, refreshes the lock state and enables the sound alarm service. It then starts
 * SettingListenerService only when anti-theft is active or the finder is enabled. stop reverses
 * these steps and closes the settings. Feature objects are created lazily by synchronized getters
 * and then reused. setProtectionEnabled switches receivers and services on or off and registers
 * this object as a screen-lock listener. A finder-enabled check appears in three places and blocks
 * exploitation-protection changes and availability.
 */
package com.telteno.antitheft;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.antitheft.receiver.OnKeyguardGoneReceiver;
import com.telteno.antitheft.receiver.OnSdCardMountedReceiver;
import com.telteno.common.BuildConfiguration;
import com.telteno.common.DeviceInformation;
import com.telteno.common.PackageUtility;
import com.telteno.common.Utility;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.core.feature.antitheft.IAntiTheftFeature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.OnSimStateChangedReceiver;
import com.telteno.ms.engine.SmsStateKeeper;
import com.telteno.ms.ui.SettingChangedNotificationActivity;

import java.util.concurrent.Semaphore;

public class AntiTheft implements IAntiTheftFeature, LockFeature.ScreenLockChangeListener {
	/**
	 * Created when the class loads, so application and contentResolver are fetched from
	 * MobileSecurityApplication at that moment.
	 */
	private static AntiTheft instance = new AntiTheft();

	private AntiTheftSettings settings = null;
	private LockFeature lockFeature = null;
	private WipeFeature wipeFeature = null;
	private SoundAlarmFeature soundAlarmFeature = null;

	/**
	 * Allows a single holder; it exists only between start and stop.
	 */
	private Semaphore semaphore = null;
	/**
	 * Package-visible so AdminFeature can set it before each admin action.
	 */
	boolean adminActionPending = false;

	private boolean featureFlag = false;

	/**
	 * Records the last state sent to ActivityControlService; it changes only on devices below
	 * Jelly Bean.
	 */
	public boolean exploitationProtectionOn = false;

	/**
	 * True only after start has launched SettingListenerService; stop sends a stop request only
	 * when it is set.
	 */
	public boolean serviceRunning = false;

	public final MobileSecurityApplication application = MobileSecurityApplication
			.getInstance();
	final ContentResolver contentResolver = application.getContentResolver();

	private AntiTheft() {
	}

	public final synchronized boolean start() {

		semaphore = new Semaphore(1);

		RuntimeEngine.getInstance().getSmsDispatcher()
				.addHandler(AntiTheftSmsHandler.getInstance(application));
		// instance is this same object, so this refreshes the lock feature cached below.
		instance.getLockFeature2().refreshState(false);

		Utility.setComponentEnabled(application, new ComponentName(application,
				SoundAlarmService.class), true);

		// With anti-theft inactive and the finder off, start still returns true, but no listener
		// service is started and serviceRunning stays false; start never returns false.
		if (!Feature.ANTI_THEFT.isActive(application)) {
			// The finder is on if either of its resource flags is set and it is enabled
			Feature feature = Feature.FINDER;
			Context context = application;
			boolean finderEnabled = (context.getResources().getBoolean(feature.freeResId) && feature.isEnabled(context))
					|| (context.getResources().getBoolean(feature.fullResId) && feature.isEnabled(context));
			if (!finderEnabled)
				return true;
		}

		Intent serviceIntent = new Intent(application,
				SettingListenerService.class);
		application.startService(serviceIntent);
		serviceRunning = true;

		return true;
	}

	public final synchronized void stop() {
		if (serviceRunning) {
			Intent i = new Intent(application, SettingListenerService.class);
			application.stopService(i);

			serviceRunning = false;
		}

		// Exploitation protection is turned off before the settings are closed.
		updateExploitationProtection(false);

		AntiTheftSettings settings = getSettings();
		if (settings != null) {
			settings.close();
			this.settings = null;
		}

		Utility.setComponentEnabled(application, new ComponentName(application,
				OnKeyguardGoneReceiver.class), false);

		Utility.setComponentEnabled(application, new ComponentName(application,
				SoundAlarmService.class), false);

		RuntimeEngine.getInstance().getSmsDispatcher()
				.removeHandler(AntiTheftSmsHandler.getInstance(application));

		semaphore = null;
	}

	/**
	 * After stop closes and drops the settings, the next call creates a fresh object.
	 */
	public final synchronized AntiTheftSettings getSettings() {
		if (settings == null)
			settings = new AntiTheftSettings();
		return settings;
	}

	public final synchronized LockFeature getLockFeature2() {
		if (lockFeature == null)
			lockFeature = new LockFeature();
		return lockFeature;
	}

	@Override
	public final LockFeature getLockFeature() {
		return getLockFeature2();
	}

	@Override
	public final synchronized WipeFeature getWipeFeature() {
		if (wipeFeature == null)
			wipeFeature = new WipeFeature(application);
		return wipeFeature;
	}

	@Override
	public final synchronized SoundAlarmFeature getSoundAlarmFeature() {
		if (soundAlarmFeature == null)
			soundAlarmFeature = new SoundAlarmFeature(application);
		return soundAlarmFeature;
	}

	@Override
	public final LocateFeature getLocateFeature() {
		// Returns a new object on every call, unlike the cached features.
		return new LocateFeature(application);
	}

	public static AntiTheft getInstance() {
		return instance;
	}

	private void updateExploitationProtection(boolean shouldBeOn) {
		Feature feature = Feature.FINDER;
		Context context = application;
		boolean finderEnabled = (context.getResources().getBoolean(feature.freeResId) && feature.isEnabled(context))
				|| (context.getResources().getBoolean(feature.fullResId) && feature.isEnabled(context));
		// With the finder enabled nothing is sent, and exploitationProtectionOn keeps its old
		// value.
		if (finderEnabled)
			return;

		// On Jelly Bean (API 16) and above no intent is sent, and the flag is left unchanged.
		if (DeviceInformation.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN) {
			Intent intent = new Intent(application,
					ActivityControlService.class);

			intent.putExtra(
					shouldBeOn ? "com.telteno.activitymonitor.extra.enableExploitationProtection"
							: "com.telteno.activitymonitor.extra.DisableExploitationProtection",
					1);

			application.startService(intent);
			exploitationProtectionOn = shouldBeOn;
		}
	}

	public final void setProtectionEnabled(boolean enabled) {
		// While admin removal is requested, nothing is enabled or disabled.
		if (PackageUtility.isAdminRemovalRequested())
			return;

		if (enabled)
			getLockFeature2().addListener(this);
		else
			getLockFeature2().removeListener(this);

		updateExploitationProtection(enabled);

		// The resource can keep the SIM receiver on when protection is off; for example,
		// enabled=false with the resource true leaves the SIM receiver enabled and disables the
		// other three components.
		boolean isTelephonyEnabled = enabled
				|| application.getResources().getBoolean(
						R.bool.skip_sim_receiver_restoring);
		Utility.setComponentEnabled(application, new ComponentName(
				application, OnSimStateChangedReceiver.class),
				isTelephonyEnabled);
		Utility.setComponentEnabled(application, new ComponentName(application,
				SimChangedAlertService.class), enabled);
		Utility.setComponentEnabled(application, new ComponentName(application,
				SettingListenerService.class), enabled);
		Utility.setComponentEnabled(application, new ComponentName(application,
				OnSdCardMountedReceiver.class), enabled);
		
		
		Intent i = new Intent();
		i.setClass(application, SettingListenerService.class);
		
		// Unlike start and stop, this does not update serviceRunning.
		if (enabled) {
			
			application.startService(i);
		} else {
			application.stopService(i);

		}
	}

	@Override
	public final void onScreenLockChanged(boolean isLocked) {
		// Only an unlock opens the notification activity; FLAG_ACTIVITY_NEW_TASK is required
		// because it is started from the application context, not from an activity.
		if (!isLocked) {
			Intent intent = new Intent(application,
					SettingChangedNotificationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("extra_setting_notification_type", 50001);
			application.startActivity(intent);
		}
	}

	public final boolean isAvailable() {
		Feature feature = Feature.FINDER;
		Context context = application;
		boolean finderEnabled = (context.getResources().getBoolean(feature.freeResId) && feature.isEnabled(context))
				|| (context.getResources().getBoolean(feature.fullResId) && feature.isEnabled(context));
		// An enabled finder makes anti-theft unavailable even when it is active.
		if (finderEnabled)
			return false;

		if (Feature.ANTI_THEFT.isActive(application)) {

			// Available only when anti-theft is active and either the build requires activation or
			// the SMS state is ready.
			if (BuildConfiguration.getInstance().requiresActivation()
					|| SmsStateKeeper.getInstance().isReady(application))
				return true;
		}
		return false;

	}

	public final boolean runCommand(AntiTheftSettings.AntiTheftCommand command) {
		boolean success = false;
		// Locate depends on location being enabled, alarm always succeeds, lock and wipe need an
		// active and valid device admin, and any other command returns false.
		switch (command) {
		case COMMAND_LOCATE:
			success = new LocateFeature(application).isLocationEnabled();
			break;
		case COMMAND_ALARM:
			success = true;
			break;
		case COMMAND_LOCK:
		case COMMAND_WIPE:
			success = DeviceAdministrator.getInstance().isAdminActiveAndValid();
			break;
		default:
			break;
		}
		return success;
	}
}
