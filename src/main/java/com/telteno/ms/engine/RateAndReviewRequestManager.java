package com.telteno.ms.engine;

import android.support.v4.app.FragmentActivity;

import com.telteno.common.PackageUtility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.RateAndReviewRequestDialogFragment;

/**
 * Decides when to ask the user for a store review. The state is one number in the settings
 * (RATE_AND_REVIEW_REQUEST_STATUS): how many apps the user removed through the program, or -1
 * once the user answered the request.
 */
public final class RateAndReviewRequestManager {
    private static final int ANSWERED = -1;

    private RateAndReviewRequestManager() {
    }

    private static int status() {
        Integer status = ApplicationSettings.getInstance().readInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS);
        return status == null ? 0 : status.intValue();
    }

    /** Due after the user removed an app through the program, until the request was answered. */
    public static boolean isRequestDue() {
        return status() > 0;
    }

    public static void recordAppRemoval() {
        int status = status();
        if (status != ANSWERED)
            ApplicationSettings.getInstance().writeInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS, status + 1);
    }

    public static void recordDismissal() {
        ApplicationSettings.getInstance().writeInt(ApplicationSettings.Key.RATE_AND_REVIEW_REQUEST_STATUS, ANSWERED);
    }

    /** Shows the request dialog over the given screen. */
    public static void requestReview(FragmentActivity activity) {
        RateAndReviewRequestDialogFragment.newInstance().show(activity.getSupportFragmentManager(), null);
    }

    public static void openReviewPage(FragmentActivity activity) {
        PackageUtility.openStoreListingWithTracking(activity, activity.getPackageName(), null, null, null);
    }
}
