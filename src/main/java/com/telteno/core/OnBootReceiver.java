package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telteno.antitheft.receiver.OnKeyguardGoneReceiver;
import com.telteno.common.NotificationHandler;
import com.telteno.common.Utility;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		RuntimeEngine.getInstance();
		RuntimeEngine.resetSafeBrowsing();
		
		// Anti-theft is available if either of its resource flags is set and the feature is enabled
		Feature feature = Feature.ANTI_THEFT;
		// Both alternatives require isEnabled; they differ only in the resource flag checked.
		boolean antiTheftAvailable = (context.getResources().getBoolean(feature.freeResId) && feature.isEnabled(context))
				|| (context.getResources().getBoolean(feature.fullResId) && feature.isEnabled(context));
		
		// Besides being available, the feature must be active before the keyguard receiver is
		// turned on.
		if (antiTheftAvailable && Feature.ANTI_THEFT.isActive(context)) {
			// Enable OnKeyguardGoneReceiver
			MobileSecurityApplication msgContext    = MobileSecurityApplication.getInstance();
			Utility.setComponentEnabled(msgContext, new ComponentName(msgContext, OnKeyguardGoneReceiver.class), true);
		}
		
		// The access notification is shown only when anti-virus is active and notifications are
		// enabled in the settings.
		if (Feature.ANTI_VIRUS.isActive(context)) {
			ApplicationSettings settings = ApplicationSettings.getInstance();
			if (settings.isNotificationEnabled()) {
				NotificationHandler notificationHandler = new NotificationHandler(context);
				notificationHandler.createAccessNotification(-5);
			}
		}
	}
}
