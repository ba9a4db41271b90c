/*
 * Turns an integer notification type into a posted Android notification. show asks getNotification
 * for the content of that type, which hands the work to one create method. It then fills in a
 * default icon and ticker, takes the tap intent from NotificationPendingIntent and applies the
 * flags and sound defaults for the type with setFlagsForType. It builds the result through
 * buildNotification and posts it with the type as the notification id, so a later call with the
 * same type replaces the earlier one. createNotification runs the content path but returns the
 * notification unposted, and showMessage posts free text under its own id; the content travels
 * between these steps in an AppNotification.
 */
package com.telteno.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.telteno.core.ExpirationInfo;
import com.telteno.core.SubscriptionManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.PasswordVerificationActivity;
import com.telteno.ms.ui.UiHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationHandler {

	/**
	 * May be null; each create method that checks it then returns null, which show turns into a
	 * false result.
	 */
	private Context context = null;

	/**
	 * Looked up once from the context; stays null when the constructor gets a null context.
	 */
	public NotificationManager notificationManager = null;

	public NotificationHandler(Context context) {
		this.context = context;
		if (context != null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	/**
	 * Returns false only when getNotification yields null, that is for a type with no case there
	 * (such as -1, -17 or -21) or for a creator that rejects its arguments; otherwise it posts and
	 * returns true. The varargs go both to the creator and to NotificationPendingIntent, so each
	 * type's creator and intent decide how many arguments they need and of which classes.
	 */
	public final boolean show(int type, Object... text) {
		boolean ret = false;

		AppNotification appNotification = getNotification(type, text);
		if (appNotification == null)
			return ret;

		// A creator that leaves the icon unset gets this icon. It must be set before
		// buildNotification reads it.
		if (appNotification.icon == 0)
			appNotification.icon = R.drawable.ic_notification_app;

		// Creators whose ticker is null or empty get the short app label, so the status-bar text
		// is never empty.
		if (appNotification.ticker == null || appNotification.ticker.length() == 0)
			appNotification.ticker = context.getString(R.string.app_label_short);

		// Always replaces any content intent the creator set; the tap target is chosen per type,
		// with the same arguments passed along.
		appNotification.contentIntent = NotificationPendingIntent
				.getPendingIntent(context, type, text);

		// Must run before the build: buildNotification passes defaults to the builder, while flags
		// are copied onto the built object afterwards.
		setFlagsForType(appNotification, type);
		Notification ongoingNotification = buildNotification(appNotification);
		// The builder is never given these flags, so they are written onto the built notification,
		// replacing whatever flag bits the builder set.
		ongoingNotification.flags = appNotification.flags;
		notificationManager.notify(type, ongoingNotification);

		ret = true;

		return ret;
	}

	/** Notification id of a message from the server to the user. */
	private static final int USER_MESSAGE = -48;

	/**
	 * Posts a message that reached the program for its user (a push message) as a notification
	 * under the program's name; a tap opens the main screen. A newer message replaces an older one.
	 */
	public final boolean showMessage(String message) {
		// Without a context there is no manager to post to and no strings to load, so nothing is
		// posted.
		if (context == null || message == null)
			return false;
		AppNotification appNotification = new AppNotification();
		appNotification.icon = R.drawable.ic_notification_app;
		appNotification.title = context.getString(R.string.app_label_short);
		appNotification.ticker = message;
		appNotification.text = message;
		appNotification.bigText = message;
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for every message
		// instead of creating a new one each time.
		appNotification.contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// This path does not go through setFlagsForType; it sets its own values, so the message
		// clears on tap and plays the default sound.
		appNotification.flags = Notification.FLAG_AUTO_CANCEL;
		appNotification.defaults = Notification.DEFAULT_SOUND;
		Notification notification = buildNotification(appNotification);
		notification.flags = appNotification.flags;
		notificationManager.notify(USER_MESSAGE, notification);
		return true;
	}

	/**
	 * Copies the AppNotification fields into a NotificationCompat builder, stamps the current time
	 * and returns the built notification; flags are left for the caller to apply.
	 */
	private Notification buildNotification(AppNotification notification) {
		Notification ongoingNotification = null;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setSmallIcon(notification.icon);
		builder.setContentTitle(notification.title);
		builder.setContentIntent(notification.contentIntent);
		builder.setTicker(notification.ticker);
		builder.setContentText(notification.text);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(notification.defaults);

		// Show the big text if there is any.
		if (notification.bigText != null) {
			// With a null bigText the single-line layout is kept; only showMessage,
			// createActionNotification and the two subscription creators ever set it.
			builder.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(notification.bigText));
		}

		// Add the notification's actions.
		Iterator<NotificationCompat.Action> iterator = notification.actions.iterator();

		// The list is never null because the field starts as an empty list; only types -45 and -44
		// add buttons, in createActionNotification.
		while (iterator.hasNext()) {
			NotificationCompat.Action action = iterator.next();
			builder.addAction(action.icon, action.title, action.actionIntent);
		}

		ongoingNotification = builder.build();
		// The accent colour is set on the built notification, not through the builder.
		ongoingNotification.color = Color.WHITE;
		return ongoingNotification;
	}

	/**
	 * Returns a notification without posting it. Below SDK 18, unless allowOngoingNotification is
	 * true, it returns a bare placeholder that is ongoing and cannot be cleared, carrying no
	 * content of the given type. Otherwise it builds the type's content like show, but without
	 * setFlagsForType and without forwarding the call arguments to the tap intent.
	 */
	public final Notification createNotification(int type,
			boolean allowOngoingNotification, Object... text) {
		Notification ongoingNotification;

		AppNotification appNotification;
		if (DeviceInformation.getSdkVersion() < 18
				&& allowOngoingNotification == false) {
			ongoingNotification = new Notification();
			ongoingNotification.flags |= Notification.FLAG_NO_CLEAR;
			ongoingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			// The null arguments give the placeholder no title, text or tap intent.
			ongoingNotification.setLatestEventInfo(context, null, null, null);
		}
		// Create general Notification
		else {
			appNotification = getNotification(type, text);
			appNotification.contentIntent = NotificationPendingIntent
					.getPendingIntent(context, type);

			ongoingNotification = buildNotification(appNotification);
		}
		return ongoingNotification;
	}

	/**
	 * Assigns flags and sound defaults per type; a case that sets only one of them leaves the
	 * other at 0, since no creator sets either. For example -40 plays the default sound but lacks
	 * FLAG_AUTO_CANCEL, so a tap does not remove it, while -41 clears on tap and stays silent.
	 */
	private static void setFlagsForType(AppNotification appNotification,
			int type) {
		switch (type) {
		case -47:
		case -28:
		case -5:
			// Cannot be swiped away but is removed once tapped, with the default sound.
			appNotification.flags = Notification.FLAG_NO_CLEAR
					| Notification.FLAG_AUTO_CANCEL;
			appNotification.defaults = Notification.DEFAULT_SOUND;
			break;

		case -41:
		case -30:
		case -27:
		case -16:
		case -10:
		case -7:
			appNotification.flags = Notification.FLAG_AUTO_CANCEL;
			break;

		case -40:
			appNotification.defaults = Notification.DEFAULT_SOUND;
			break;

		case -18:
			// FLAG_INSISTENT repeats the alert until the notification is cancelled or opened.
			appNotification.flags = Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_INSISTENT;
			break;

		case -14:
		case -13:
			// Ongoing only: no auto-cancel, so a tap does not remove it.
			appNotification.flags = Notification.FLAG_ONGOING_EVENT;
			break;

		case -9:
		case -6:
			// Ongoing and not clearable by swipe, yet removed when tapped.
			appNotification.flags = Notification.FLAG_NO_CLEAR
					| Notification.FLAG_AUTO_CANCEL
					| Notification.FLAG_ONGOING_EVENT;
			break;

		default:
			// Types with a creator but no case above, such as -2, -3 or -20, clear on tap and play
			// the default sound.
			appNotification.flags = Notification.FLAG_AUTO_CANCEL;
			appNotification.defaults = Notification.DEFAULT_SOUND;
			break;
		}
	}

	/**
	 * Maps a type to its creator and returns that creator's result, or null for a type with no
	 * case. Some cases forward the caller's arguments; others pass an empty array, so
	 * createStringNotification formats the resource without arguments even if the caller supplied
	 * some.
	 */
	private AppNotification getNotification(final int type, Object... text) {
		AppNotification result = null;

		switch (type) {
		case -47:
		case -46:
		case -45:
		case -44:
		case -23:
			result = createActionNotification(type, text);
			break;
		case -43:
			result = createCountNotification();
			break;
		case -42:
			result = createSettingsNotification();
			break;
		case -41:
			result = createLockNotification();
			break;
		case -40:
			result = createPairNotification(text);
			break;
		case -33:
			result = createUpdateFailedNotification();
			break;
		case -32:
			result = createSubscriptionErrorNotification();
			break;
		case -31:
			result = createUpdateNotification();
			break;
		case -30:
			result = createInfoNotification();
			break;
		case -29:
			result = createTextNotification(text);
			break;
		case -28:
			result = createDefaultNotification();
			break;
		case -27:
			result = createPlainNotification();
			break;
		case -26:
			result = createStringNotification(R.string.notif_m26, new Object[] {});
			break;
		case -25:
			result = createStringNotification(R.string.notif_m25, new Object[] {});
			break;
		case -24:
			result = createStringNotification(R.string.notif_m24, new Object[] {});
			break;
		case -22:
			result = createWarningNotification();
			break;
		case -20:
			result = createExpiredNotification();
			break;
		case -19:
			result = createFeatureNotification();
			break;
		case -18:
			result = createFirstArgNotification(text);
			break;
		case -16:
			result = createDetailNotification();
			break;
		case -15:
			result = createTitledNotification();
			break;
		case -14:
		case -13:
			result = createAccessibilityServiceNotification(type);
			break;
		case -12:
			result = createStringNotification(R.string.notif_m12, text);
			break;
		case -11:
			result = createStringNotification(R.string.notif_m11, new Object[] {});
			break;
		case -10:
			// Types -7 and -10 share one string resource; posted under different ids, each
			// replaces only its own earlier notification.
			result = createStringNotification(R.string.notif_m7_m10, text);
			break;
		case -9:
			result = createStringNotification(R.string.notif_m9, new Object[] {});
			break;
		case -8:
			result = createStringNotification(R.string.notif_m8, text);
			break;
		case -7:
			result = createStringNotification(R.string.notif_m7_m10, text);
			break;
		case -6:
			result = createStringNotification(R.string.notif_m6, text);
			break;
		case -5:
			result = createStringNotification(R.string.notif_m5, new Object[] {});
			break;
		case -4:
			result = createSingleArgNotification(text);
			break;
		case -3:
			result = createFormattedNotification(text);
			break;
		case -2:
			result = createSubscriptionNotification();
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Returns the title, a blank line, then a subtitle whose format depends on whether the build
	 * requires activation, filled in either way with the product name. Example: title "A" and
	 * subtitle "B" give "A\n\nB".
	 */
	private String appendSubtitle(String title) {
		String subtitle;
		if (BuildConfiguration.getInstance().requiresActivation()) {
			int strId = R.string.notif_subtitle_fmt_1;
			subtitle = context.getString(strId, context.getString(R.string.product_name));
		} else {
			int strId = R.string.notif_subtitle_fmt_2;
			subtitle = context.getString(strId, context.getString(R.string.product_name));
		}
		return String.format("%s\n\n%s", title, subtitle);
	}

	/**
	 * Builds the expiry notice and, as a side effect, may open the expiry screen directly once.
	 * When notifications are not allowed for the app and the stored launch count is 0, it starts
	 * the intent from createExpiredIntent and stores 1, so later calls only build the
	 * notification.
	 */
	private AppNotification createExpiredNotification() {
		Context context = this.context;
		if (context == null)
			return null;

		// Only once launch Activity if notifications aren't enabled.
		try {
			if (UiHelper.isNotificationsAllowed(context) == false) {
				Integer launchActivityCount = ApplicationSettings.getInstance()
						.get(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT);

				if (launchActivityCount == 0) {
					Intent intent = NotificationPendingIntent
							.createExpiredIntent(context);
					// NEW_TASK is added because the context need not be an Activity;
					// createExpiredIntent itself sets only CLEAR_TOP.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					ApplicationSettings.getInstance().set(
							ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, 1);
				}
			}
		} catch (Exception e) {
			// Failing to launch the Activity must not prevent the notification.
		}

		int messageRes;
		String subtitle = null;

		// A non-empty safe_portal_id resource selects the alternate text plus an expanded text
		// with the subtitle; otherwise bigText stays null and only the short text is shown.
		if (BuildConfiguration.getInstance().resources
				.getString(R.string.safe_portal_id).isEmpty() == false) {
			messageRes = R.string.notif_expired_text_alt;
			subtitle = appendSubtitle(context.getString(messageRes));
		} else {
			messageRes = R.string.notif_expired_text;
		}

		AppNotification appNotification = new AppNotification();
		appNotification.title = context.getString(R.string.notif_subscription_title);
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context.getString(messageRes);
		appNotification.bigText = subtitle;

		return appNotification;
	}

	/**
	 * Reads the remaining days from the subscription manager and builds the expiry warning.
	 * Example without a portal id: 1 day gives the singular string with no number, while 0 or 5
	 * days are formatted into the plural string.
	 */
	private AppNotification createSubscriptionNotification() {
		SubscriptionManager mgr = SubscriptionManager.getInstance();
		ExpirationInfo info = mgr.getExpirationInfo();
		// Narrowed to int for the format argument.
		int daysToExpire = (int) info.getRemainingDays();
		String title = context.getString(R.string.notif_subscription_title);
		String text;

		String subtitle = null;
		if (BuildConfiguration.getInstance().resources
				.getString(R.string.safe_portal_id).isEmpty() == false) {
			int strId = R.string.notif_subscription_text_alt;
			text = context.getString(strId, daysToExpire);
			subtitle = appendSubtitle(text);
		} else {
			if (daysToExpire == 1) {
				text = context
						.getString(R.string.notif_subscription_text);
			} else {
				text = context.getString(
						R.string.notif_subscription_text_fmt,
						daysToExpire);
			}
		}

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = text;
		appNotification.bigText = subtitle;

		return appNotification;
	}

	/**
	 * Accepts exactly two arguments and formats both into the message; any other count returns
	 * null and show reports false. Used for type -3.
	 */
	private AppNotification createFormattedNotification(Object... text) {
		Context context = this.context;

		if (context == null || text.length != 2)
			return null;

		String title = context.getString(R.string.notif_formatted_title);

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context.getString(R.string.msg_formatted_2args,
				text[0], text[1]);

		return appNotification;
	}

	/**
	 * Like createFormattedNotification but with exactly one argument; used for type -4.
	 */
	private AppNotification createSingleArgNotification(Object... text) {
		Context context = this.context;

		if (context == null || text.length != 1)
			return null;

		String title = context.getString(R.string.notif_formatted_title);

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context.getString(
				R.string.msg_single_arg, text[0]);

		return appNotification;
	}

	private AppNotification createStringNotification(int stringID,
			Object... text) {
		Context context = this.context;

		// Because && binds tighter than ||, this rejects a null context or two or more arguments.
		// Example: -12 called with two arguments returns null.
		if (context == null || 0 != text.length && 1 != text.length)
			return null;

		String message;

		if (text.length == 0)
			message = context.getString(stringID);
		else
			message = context.getString(stringID, text[0]);

		// The formatted message serves as both title and text.
		String title = message;

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = message;

		return appNotification;
	}

	private AppNotification createPlainNotification() {
		Context context = this.context;

		if (context == null)
			return null;

		// Title and text come from the same resource.
		String title = context.getString(R.string.notif_plain_title);

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context
				.getString(R.string.notif_plain_title);

		return appNotification;
	}

	private AppNotification createDefaultNotification() {
		Context context = this.context;

		if (context == null)
			return null;

		String title = context.getString(R.string.notif_default_title);

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context.getString(R.string.notif_default_title);

		return appNotification;
	}

	/**
	 * Requires exactly one argument, which is cast to String and used as the text as given; a
	 * non-String argument throws ClassCastException.
	 */
	private AppNotification createTextNotification(Object... text) {
		Context context = this.context;

		if (context == null || 1 != text.length)
			return null;

		String title = context.getString(R.string.notif_text_title);

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = (String) text[0];

		return appNotification;
	}

	private AppNotification createInfoNotification() {
		Context context = this.context;

		if (context == null)
			return null;

		String title = context.getString(R.string.notif_info_text);

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context.getString(R.string.notif_info_text);

		return appNotification;
	}

    private AppNotification createAccessibilityServiceNotification(final int type) {
        Context context = this.context;
        if (context == null)
            return null;
        // -13 selects its own string and any other type (only -14 reaches here) the other; both
        // format in the blocked-websites label, and the title is left null.
        int messageId = (type == -13)
                ? R.string.notif_accessibility_m13 : R.string.notif_accessibility_m14;
        AppNotification appNotification = new AppNotification();
        appNotification.title = null;
        appNotification.ticker = context.getString(R.string.app_name);
        appNotification.text = context.getString(messageId, context.getString(R.string.blocked_websites_label));
        return appNotification;
    }
    
	private AppNotification createTitledNotification() {
		Context context = this.context;
		if (context == null)
			return null;

		// The app name is both title and ticker.
		String title = context.getString(R.string.app_name);
		String text = context.getString(R.string.notif_titled_text);

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = title;
		appNotification.text = text;

		return appNotification;
	}

	private AppNotification createDetailNotification() {
		Context context = this.context;
		if (context == null)
			return null;

		String title = context.getString(R.string.app_name);
		String text = context.getString(R.string.notif_detail_text);

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = title;
		appNotification.text = text;

		return appNotification;
	}

	private AppNotification createFeatureNotification() {
		Context context = this.context;
		if (context == null)
			return null;

		String title = context.getString(R.string.notif_feature_title);
		// The boolean is read from BuildConfiguration's resources, not the context's, to pick the
		// quiet or normal wording.
		String text = BuildConfiguration
				.getInstance().resources
				.getBoolean(R.bool.notify_quietly) ? context
				.getString(R.string.notif_feature_text_quiet) : context
				.getString(R.string.notif_feature_text);

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = text;

		return appNotification;
	}

	private AppNotification createWarningNotification() {
		Context context = this.context;
		if (context == null)
			return null;

		String title = context.getString(R.string.app_name);
		// The message embeds the app name through a format resource.
		String text = context.getString(R.string.msg_app_name_fmt, context
				.getString(R.string.app_name));

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = title;
		appNotification.text = text;

		return appNotification;
	}

	private AppNotification createUpdateNotification() {
		Context context = this.context;
		if (context == null)
			return null;

		String title = context.getString(R.string.notif_update_title);

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context.getString(R.string.notif_update_text);

		return appNotification;
	}

	private AppNotification createSubscriptionErrorNotification() {
		Context context = this.context;
		if (context == null)
			return null;

		String title = context.getString(R.string.notif_subscription_error_title);

		AppNotification appNotification = new AppNotification();
		appNotification.title = title;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context.getString(R.string.notif_subscription_error_text);

		return appNotification;
	}

	private AppNotification createUpdateFailedNotification() {
		Context context = this.context;
		if (context == null)
			return null;

		AppNotification appNotification = new AppNotification();
		// Shares the title resource with createUpdateNotification; only the text differs.
		appNotification.title = context.getString(R.string.notif_update_title);
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context.getString(R.string.notif_update_failed_text);

		return appNotification;
	}

	private AppNotification createPairNotification(Object... text) {
		Context context = this.context;
		// Requires exactly two arguments though neither reaches the text;
		// NotificationPendingIntent reads them for type -40, text[0] as a String and text[1] as a
		// Boolean.
		if (context == null || 2 != text.length)
			return null;

		AppNotification appNotification = new AppNotification();
		appNotification.title = context.getString(R.string.notif_pair_title);
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context.getString(R.string.msg_pair_text);

		return appNotification;
	}

	private AppNotification createLockNotification() {
		Context context = this.context;
		if (context == null)
			return null;

		AppNotification appNotification = new AppNotification();
		appNotification.title = context.getString(R.string.notif_lock_text);
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context.getString(R.string.notif_lock_text);

		return appNotification;
	}

	private AppNotification createFirstArgNotification(Object... text) {
		Context context = this.context;
		// Requires two arguments: text[0], cast to String, is both title and text, and text[1] is
		// read by NotificationPendingIntent as the launch URL for type -18.
		if (context == null || 2 != text.length)
			return null;

		AppNotification appNotification = new AppNotification();

		appNotification.title = (String) text[0];
		appNotification.ticker = context.getString(R.string.app_label_short);
		appNotification.text = (String) text[0];

		return appNotification;
	}

	/**
	 * Creates Notification that displays actions to end User.
	 * 
	 * @param type
	 * 
	 * @param text
	 * @return
	 */
	private AppNotification createActionNotification(final int type,
			Object... text) {
		final Context context = this.context;
		final AppNotification appNotification;
		PendingIntent pendingIntent;
		NotificationCompat.Action action;

		// Default values.
		String ticker = null;
		String message = null;

		appNotification = new AppNotification();

		// Default text from Jelly Bean onwards.
		if (DeviceInformation.getSdkVersion() >= 16) {
			message = context.getString(R.string.notif_default_message);
		}

		// Types -46, -44 and -23 set only a ticker and keep the default message, which is null
		// below SDK 16; no type here sets a title.
		switch (type) {
		case -47:
			ticker = context.getString(R.string.notif_m47_ticker);
			message = context.getString(R.string.notif_m47_message);
			break;
		case -46:
			ticker = context.getString(R.string.notif_m46_ticker);
			break;
		case -45: {
			ticker = context.getString(R.string.notif_m45_ticker);

			// Type -45 expects text[0] as an Integer of milliseconds left and text[1] as a
			// Boolean; other classes throw on these casts.
			int timeLeftMs = (Integer) text[0];
			boolean isAdhocTimeAllowed = (Boolean) text[1];

			if (isAdhocTimeAllowed && timeLeftMs > 0) {
				// Example: 5,430,000 ms gives 90 minutes, so 1 hour and 30 minutes; with the debug
				// flag on, 5,430,000 - 3,600,000 - 1,800,000 = 30,000 ms is appended as "30s".
				int minutesLeft = timeLeftMs / 60000; // to minutes
				int hoursLeft = minutesLeft / 60;
				int minutesLeftFromHours = minutesLeft - (hoursLeft * 60);
				message = context.getString(R.string.notif_time_left_fmt,
						hoursLeft, minutesLeftFromHours);

				// For debugging have seconds added to message text
				if (context.getResources().getBoolean(R.bool.debug_show_seconds)) {
					int miliseconds = timeLeftMs;
					int seconds = (miliseconds - (hoursLeft * 3600000))
							- (minutesLeftFromHours * 60000);
					message += " " + seconds / 1000 + "s";
				}
			} else if (isAdhocTimeAllowed && timeLeftMs <= 0) {
				// When ad hoc time is allowed but used up, the text says so and a button opens
				// password verification with an extra asking for more time. If ad hoc time is not
				// allowed, the default message stays and no button is added.
				Intent passIntent = new Intent(context,
						PasswordVerificationActivity.class);
				passIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				passIntent.putExtra(
						"com.telteno.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED",
						true);
				// FLAG_CANCEL_CURRENT replaces any matching earlier PendingIntent, so the button
				// carries the current extra.
				pendingIntent = PendingIntent.getActivity(context, 0,
						passIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				message = context
						.getString(R.string.notif_time_used_up);
				action = new NotificationCompat.Action(R.drawable.ic_notif_action_add_time,
						context.getText(R.string.notif_action_add_time),
						pendingIntent);
				appNotification.actions.add(action);
			}
			break;
		}
		case -44:
			// Action buttons can be shown from Jelly Bean onwards.
			if (DeviceInformation.getSdkVersion() >= 16) {
				// Opens the system app-details screen for this package.
				Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				settingsIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
				pendingIntent = PendingIntent.getActivity(context, 0,
						settingsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				action = new NotificationCompat.Action(R.drawable.ic_notif_action_app_settings,
						context.getText(R.string.notif_action_app_settings), pendingIntent);
				appNotification.actions.add(action);
			}
			ticker = context.getString(R.string.notif_m44_ticker);
			break;
		case -23:
			ticker = context.getString(R.string.notif_m23_ticker);
			break;
		default:
			break;
		}

		// text and bigText hold the same message, so the expanded style shows it in full whenever
		// it is non-null.
		appNotification.ticker = ticker;
		appNotification.text = message;
		appNotification.bigText = message;
		return appNotification;
	}

	private AppNotification createSettingsNotification() {
		Context context = this.context;
		if (context == null)
			return null;

		AppNotification appNotification = new AppNotification();
		appNotification.title = null;
		appNotification.ticker = context.getString(R.string.app_name);
		appNotification.text = context.getString(R.string.notif_settings_text);

		return appNotification;
	}

	private AppNotification createCountNotification() {
		Context context = this.context;
		if (context == null)
			return null;

		AppNotification appNotification = new AppNotification();
		appNotification.title = null;
		appNotification.ticker = context.getString(R.string.app_name);
		String appName = context.getString(R.string.app_label_short);
		// Formats the short app label into the count text; the title is null.
		appNotification.text = context.getString(R.string.notif_count_text, appName);

		return appNotification;
	}

	/**
	 * The content of one notification before it is built: icon, sound/vibration defaults, flags,
	 * texts, tap intent and action buttons.
	 */
	static class AppNotification {
		/**
		 * 0 means unset; show then substitutes the default icon.
		 */
		int icon;
		/**
		 * Notification.DEFAULT_* bits handed to the builder.
		 */
		int defaults;
		/**
		 * Notification.FLAG_* bits, written onto the built notification after build rather than
		 * through the builder.
		 */
		int flags;
		CharSequence title;
		CharSequence ticker;
		CharSequence text;
		CharSequence bigText;
		/**
		 * show always overwrites this with the intent from NotificationPendingIntent.
		 */
		PendingIntent contentIntent;
		/**
		 * Starts empty and is never reassigned; buildNotification turns each entry into an action
		 * button.
		 */
		final List<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
	}
}
