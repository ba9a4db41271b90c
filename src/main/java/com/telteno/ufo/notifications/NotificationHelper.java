/*
 * Builds an ongoing notification and hands it to the owning service to run in the foreground,
 * counting shows so the service leaves the foreground only when releases balance them. Icon and
 * text are looked up by resource name at construction, with fallbacks to the app icon and an empty
 * string. The tap target comes from a stored intent URI, parsed once and cached. show and release
 * are synchronized so the count stays consistent.
 */
package com.telteno.ufo.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.UltralightService;

public class NotificationHelper {
	private NotificationCompat.Builder builder;
	private UltralightService service;
	private int pendingCount;
	public Intent launchIntent;
	public Context context;
	public int icon;
	public String notificationText;

	public NotificationHelper(Context ctx, UltralightService owner) {
		builder = new NotificationCompat.Builder(ctx);
		context = ctx;

		// getIdentifier returns 0 when no drawable with that name exists, so the application's own
		// icon is used instead.
		int iconAdjusted = context.getResources().getIdentifier("ultralight_notification_scanning_icon", "drawable", context.getPackageName());
		if (iconAdjusted == 0) {
			iconAdjusted = context.getApplicationInfo().icon;
		}

		icon = iconAdjusted;

		service = owner;
		pendingCount = 0;

		Resources res = context.getResources();
		int resId = res.getIdentifier("ultralight_notification_scanning", "string", context.getPackageName());
		if (resId != 0) {
			notificationText = res.getString(resId);			
		} else {
			notificationText = "";
		}
	}

	public final synchronized void show() {
		Intent i = getLaunchIntent();

		Notification ntf = builder.setContentText(this.notificationText)
				.setSmallIcon(icon).setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, i, 0)).build();

		// Every call increments the count. For example, show, show, release leaves the count at 1,
		// and the service stays in the foreground.
		pendingCount++;

		service.promoteToForeground(ntf);
	}

	private Intent getLaunchIntent() {
		if (launchIntent == null) {
			// The stored URI is read only while no intent is cached, so storage is consulted once
			// per successful parse.
			String uri = PersistentStorage.getInstance().getString("ULSETT_z16");
			if (!TextUtils.isEmpty(uri)) {
				// A URI that fails to parse is cleared from storage so later calls skip it, and
				// the launch intent stays null.
				try {
					launchIntent = Intent.parseUri(uri, 0);
				}catch (Exception parse_e) {
					// reset the stored URI and fall back to a default intent
					PersistentStorage.getInstance().setString("ULSETT_z16", "");
					launchIntent = null;
				}
			}
		}

		if (launchIntent != null) {
			return launchIntent;
		}else {
			// With no stored or parseable URI, an empty Intent backs the content PendingIntent.
			return new Intent();
		}
	}

	public final synchronized void release() {
		boolean release = false;
		// A release at zero is ignored, so the count never goes negative, and endForeground runs
		// only on the step from 1 to 0.
		if (pendingCount > 0) {
			--pendingCount;
			if (pendingCount == 0) {
				release = true;
			}
		}

		if (release) {
			service.endForeground();			
		}
	}
}
