/*
 * Turns system broadcasts into start commands for UltralightService. Each handled action starts
 * the service with an integer extra "extra_data_starttype", and the mount point, package name or
 * update flag where the broadcast carries one. The service's onStartCommand switches on that
 * number, so the values used here must match its cases. Media mount is 3, package added 2, unmount
 * -4, package removed -3, power connected -7, disconnected -8, screen off -5, screen on -6 and
 * boot completed -10. A broadcast whose URI yields no path or package name starts nothing. So does
 * an action with no branch here.
 */
package com.telteno.ufo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** 
 * Implementation of the Android broadcast receiver listening for system wide events.<br>
 * Forwards media card, package, power, screen and boot events to the UltralightService.
 */
public class SystemEventListener extends BroadcastReceiver {
	
	/**
	 * Receives received Intents and initiates (or delegates initiation)
	 * of scan operation depending on type of intent received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Returns at once when either argument is null, so nothing is started.
		if ((context == null) || (intent == null)) {
			return ;
		}
		String action = intent.getAction();
		Uri data = intent.getData();
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			if (data != null) {
				String path = data.getPath();
				// An empty mount path is dropped here instead of being passed to the service as an
				// empty scan target.
				if ((path != null) && !"".equals(path)) {
					Intent serviceIntent = new Intent(context, UltralightService.class);
					serviceIntent.putExtra("extra_data_starttype", 3);
					serviceIntent.putExtra("extra_data_mountpoint", path);
					context.startService(serviceIntent);
				}
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// EXTRA_REPLACING is true when the package replaces an installed one. It is forwarded
			// as "extra_data_is_update" so the service can tell an update from a fresh install.
			boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if (data != null) {
				// For package: URIs the scheme-specific part is the package name; for example
				// "package:com.example.app" yields "com.example.app".
				String packagename = data.getEncodedSchemeSpecificPart();
				if ((packagename != null) && !"".equals(packagename))
				{
					Intent serviceIntent = new Intent(context, UltralightService.class);
					serviceIntent.putExtra("extra_data_starttype", 2);
					serviceIntent.putExtra("extra_data_pkgname", packagename);
					serviceIntent.putExtra("extra_data_is_update", isUpdate);
					context.startService(serviceIntent);
				}
			}
		} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
			if (data != null) {
				String path = data.getPath();
				if ((path != null) && !"".equals(path)) {
					Intent serviceIntent = new Intent(context, UltralightService.class);
					// This reaches the same "extra_data_mountpoint" extra as a mount, but with -4,
					// which the service turns into a removal for that path.
					serviceIntent.putExtra("extra_data_starttype", -4);
					serviceIntent.putExtra("extra_data_mountpoint", path);
					context.startService(serviceIntent);
				}
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// A removal that is half of an update is skipped. The later PACKAGE_ADDED broadcast
			// for the update carries EXTRA_REPLACING and arrives as start type 2 with the update
			// flag set.
			if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				if (data != null) {
					String packagename = data.getEncodedSchemeSpecificPart();
					if ((packagename != null) && !"".equals(packagename)) {
						Intent serviceIntent = new Intent(context, UltralightService.class);
						serviceIntent.putExtra("extra_data_starttype", -3);
						serviceIntent.putExtra("extra_data_pkgname", packagename);
						context.startService(serviceIntent);
					}
				}
			}
		} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
			// Power, screen and boot events carry no data; only the start type is sent, and the
			// service updates its charging or screen state or schedules the boot scan from it.
			Intent serviceIntent = new Intent(context, UltralightService.class);
			serviceIntent.putExtra("extra_data_starttype", -7);
			context.startService(serviceIntent);
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			Intent serviceIntent = new Intent(context, UltralightService.class);
			serviceIntent.putExtra("extra_data_starttype", -8);
			context.startService(serviceIntent);
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Intent serviceIntent = new Intent(context, UltralightService.class);
			serviceIntent.putExtra("extra_data_starttype", -5);
			context.startService(serviceIntent);
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			Intent serviceIntent = new Intent(context, UltralightService.class);
			serviceIntent.putExtra("extra_data_starttype", -6);
			context.startService(serviceIntent);
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent serviceIntent = new Intent(context, UltralightService.class);
			serviceIntent.putExtra("extra_data_starttype", -10);
			context.startService(serviceIntent);
		}
	}
}
