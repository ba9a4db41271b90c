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
    public static String getErrorMessage(int s, FragmentActivity activity) {
        // These are the same result codes UpdaterService.handleResult acts on.
        switch (s) {
            case -29:
            // This message is formatted with a second string resource as its argument.
            return activity.getString(2131231443, activity.getString(2131231869));

            // message depends on whether a subscription is known
            case -28:
            case -21:
            case -8:
            case -6:
            SubscriptionManager service = SubscriptionManager.getInstance();
            if (service.getServiceState() != ServiceState.Undefined)
            {
                return activity.getString(2131231266);
            }
            else
            {
                return activity.getString(2131231279);
            }

            case -27:
            return activity.getString(2131231278);

            case -26:
            return activity.getString(2131231277);

            case -25:
            case -18:
            case -17:
            case -12:
            case -10:
            case -9:
            case -7:
            case -5:
            return activity.getString(2131231276);

            case -23:
            case -20:
            return activity.getString(2131231284);

            case -22:
            return activity.getString(2131231285);

            case -19:
            return activity.getString(2131231455);

            case -14:
            return activity.getString(2131231288);

            case -13:
            return activity.getString(2131231289);

            // nothing to show
            case -11:
            case 1:
            // Success and continue-codes show no message.
            return null;

            case -4:
            return activity.getString(2131231275);

            case -3:
            return activity.getString(2131231356);

            case -2:
            return activity.getString(2131231287);

            case -1:
            return null;

            // produce arbitrary message
            default:
            // Any other code, including -24, -16, -15 and any positive value other than 1, gets
            // this generic message.
            return activity.getString(2131231355);
        }
    }
}
