/*
 * Maps an update result code to a message from the given activity's string resources, or to null
 * when nothing should be shown. Most codes return a fixed string, and several codes share one
 * message. Only the group handled at -28, -21, -8 and -6 reads live state: it asks the
 * SubscriptionManager singleton for its service state on each call.
 */
package com.telteno.updater;

import android.support.v4.app.FragmentActivity;

import com.telteno.core.SubscriptionManager;
import com.telteno.ms.settings.ServiceState;

/**
 * Internal error codes and strings.
 */
public final class UpdaterResult {
    /**
     * Map {@link UpdaterResult} value to a message, or null if there is nothing to show.
     */
    public static String getErrorMessage(int result, FragmentActivity activity) {
        switch (result) {
            case -29:
            // The app name string is formatted into the msg_app_name_fmt template.
            return activity.getString(R.string.msg_app_name_fmt, activity.getString(R.string.app_name));

            // message depends on whether a subscription is known
            case -28:
            case -21:
            case -8:
            case -6:
            SubscriptionManager service = SubscriptionManager.getInstance();
            // Any service state other than Undefined counts as known. For example, -8 with an
            // Undefined state gives update_err_no_service.
            if (service.getServiceState() != ServiceState.Undefined)
            {
                return activity.getString(R.string.update_err_subscription);
            }
            else
            {
                return activity.getString(R.string.update_err_no_service);
            }

            case -27:
            return activity.getString(R.string.update_err_m27);

            case -26:
            return activity.getString(R.string.update_err_m26);

            case -25:
            case -18:
            case -17:
            case -12:
            case -10:
            case -9:
            case -7:
            case -5:
            return activity.getString(R.string.update_err_connection);

            case -23:
            case -20:
            return activity.getString(R.string.update_err_m20);

            case -22:
            return activity.getString(R.string.update_err_m22);

            case -19:
            return activity.getString(R.string.update_err_m19);

            case -14:
            return activity.getString(R.string.update_err_m14);

            case -13:
            return activity.getString(R.string.update_err_m13);

            // nothing to show
            case -11:
            case 1:
            return null;

            case -4:
            return activity.getString(R.string.update_err_m4);

            case -3:
            return activity.getString(R.string.update_err_m3);

            case -2:
            return activity.getString(R.string.update_err_m2);

            // -1 also returns null, the same as -11 and 1.
            case -1:
            return null;

            // produce arbitrary message
            default:
            // Any code not listed here gets update_err_default. For example, 0 or -15 falls
            // through to this line.
            return activity.getString(R.string.update_err_default);
        }
    }
}
