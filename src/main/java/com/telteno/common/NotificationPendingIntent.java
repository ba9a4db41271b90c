/*
 * Chooses what happens when a notification of a given type is tapped. getIntent maps the type, and
 * for some types the caller's arguments, to an Intent, mostly one that opens MainActivity with a
 * boolean extra naming what to show. getPendingIntent wraps it for the notification, as a service
 * intent for -18 and an activity intent otherwise. createExpiredIntent is also called on its own
 * by NotificationHandler to open the expiry screen directly.
 */
package com.telteno.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.core.ExpirationInfo;
import com.telteno.core.SubscriptionManager;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.EulaActivity;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.PasswordVerificationActivity;
import com.telteno.promotionmessage.PromotionService;

/**
 * To get a {@code PendingIntent} for the specific notification type...
 */
public class NotificationPendingIntent {

	/**
	 * Returns null for a null context. The type is the request code, so PendingIntents of
	 * different types stay separate, and FLAG_CANCEL_CURRENT replaces an earlier one of the same
	 * type so the new extras apply.
	 */
	public static PendingIntent getPendingIntent(final Context context,
			int type, Object... text) {
		PendingIntent pIntent = null;

		if (context == null)
			return pIntent;

		Intent intent = getIntent(context, type, text);
		int pIntentRequestCode = type;
		int pIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT;

		// The promotion intent is delivered to a service.
		if (type == -18) {
			// Type -18 targets PromotionService, so it is wrapped with getService;
			// FLAG_UPDATE_CURRENT keeps the existing PendingIntent and updates its extras with the
			// new URL.
			pIntent = PendingIntent.getService(context, pIntentRequestCode,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pIntent = PendingIntent.getActivity(context, pIntentRequestCode,
					intent, pIntentFlags);
		}

		return pIntent;
	}

	/**
	 * Returns null for a null context; unlisted types fall back to the launcher intent for
	 * MainActivity. Argument needs follow the type: -40 takes a String and a Boolean, -18 reads
	 * text[1] as a String, and -23 uses text[0] as the extra name.
	 */
	public static Intent getIntent(final Context context, int type, Object... text) {
		Intent intent;
		if (context == null)
			return null;

		switch (type) {
		case -47:
			intent = new Intent(context, PasswordVerificationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("extra_lkui86fg.bnrre", true);
			break;

		case -46:
			intent = createMainIntentWithExtra(context, "intent_show_stats");
			break;

		case -45:
			intent = createMainIntentWithExtra(context, "intent_show_pc");
			break;

		case -44:
			intent = createMainIntentWithExtra(context, "intent_show_sb");
			break;

		case -41:
		case -14:
		case -13:
			// An empty intent with no component or action.
			intent = new Intent();
			break;

		case -40:
			intent = createSubscriptionChangeIntent(context, text);
			break;

		case -32:
			intent = createMainIntentWithExtra(context, "intent_purchase_success");
			break;

		case -31:
			intent = createMainIntentWithExtra(context, "intent_purchase_error");
			break;

		case -29: {
			Feature feature = Feature.FINDER;
			// The finder extra is chosen when the feature is available and either its free or its
			// full flag resource is true; otherwise intent_show_at is set.
			boolean finderAvailable = (context.getResources().getBoolean(feature.freeResId)
					&& feature.isAvailable(context))
					|| (context.getResources().getBoolean(feature.fullResId)
							&& feature.isAvailable(context));
			intent = createMainIntentWithExtra(context,
					finderAvailable ? "intent_show_finder" : "intent_show_at");
			break;
		}

		case -28:
			// Built from the application instance rather than the given context.
			intent = new Intent(MobileSecurityApplication.getInstance(), EulaActivity.class);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;

		case -27:
			intent = createMainIntentWithExtra(context, "intent_start_scanning");
			break;

		case -24:
		case -9:
		case -6:
			intent = createMainIntentWithExtra(context, "intent_scanning_ongoing");
			break;

		case -23:
			// The caller's first argument, if any, becomes the extra name; with no arguments the
			// intent carries no extra.
			intent = createMainIntentWithExtra(context, text);
			break;

		case -20:
		case -2:
			intent = createExpiredIntent(context);
			break;

		case -18:
			intent = new Intent(context, PromotionService.class);
			intent.putExtra("com.telteno.promotionmessage.notify.launchUrl", (String) text[1]);
			break;

		case -16:
			intent = createUpdateHelperIntent(context);
			break;

		case -5:
			intent = createMainIntentWithExtra(context, "intent_show_infections");
			break;

		case -4:
		case -3:
			intent = new Intent(context, MainActivity.class);
			intent.putExtra("intent_UpdaterParameterIsSWUpdate", true);
			break;

		default:
			intent = createMainIntent(context);
			break;
		}

		return intent;
	}

    /**
     * Launcher-style intent started in a new task.
     */
    private static Intent createMainIntent(final Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

	/**
	 * Unlike createMainIntent, this adds CLEAR_TOP without NEW_TASK, and sets text[0], cast to
	 * String, as a true boolean extra when an argument is given.
	 */
	private static Intent createMainIntentWithExtra(final Context context, Object... text) {
		// Create the intent that launches the MainActivity...
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (text.length > 0)
			intent.putExtra((String) text[0], true);
		return intent;
	}

    private static Intent createUpdateHelperIntent(final Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_forward_to_update_helper", true);
        intent.putExtra("updatehelper.confirm_msisdn_registration", true);
        // setFlags replaces all flags with CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
	/**
	 * Defaults to the intent_safe_expired key. Only when the string resource with this numeric id
	 * is empty does it ask BuildConfiguration whether the feature is allowed for the current
	 * expiry info and service state, choosing the upgrade view if so and home if not.
	 */
	public static Intent createExpiredIntent(final Context context) {
		// Create the intent that launches the MainActivity...
		String key = "intent_safe_expired";
		if (BuildConfiguration.getInstance().resources
				.getString(2131231830).isEmpty()) {
			SubscriptionManager mgr = SubscriptionManager.getInstance();
			ExpirationInfo info = mgr.getExpirationInfo();
			boolean canShowUpdateHelper = BuildConfiguration.getInstance()
					.isFeatureAllowed(info, mgr.getServiceState());
			key = (canShowUpdateHelper) ? "intent_show_upgrade_view"
					: "intent_show_home";
		}

		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(key, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

    /**
     * text[0] must be a String and text[1] a Boolean; the through-intent extra is the negation of
     * text[1], so false gives true, and the activation type is fixed at 12.
     */
    private static Intent createSubscriptionChangeIntent(Context context, Object... text) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("intent_forward_to_update_helper", true);
        intent.putExtra("updatehelper.subscription_key_change", (String) text[0]);
        intent.putExtra("updatehelper.subscription_key_change_through_intent", !((Boolean) text[1]));
        intent.putExtra("updatehelper.activation_type", 12);
        // whether an error is displayed to the user if the update fails
        intent.putExtra("updatehelper.display_error_if_update_failed", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
