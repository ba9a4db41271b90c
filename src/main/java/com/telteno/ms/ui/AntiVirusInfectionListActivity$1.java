package com.telteno.ms.ui;

import android.widget.Toast;

import com.telteno.ms.engine.RateAndReviewRequestManager;

/**
 * Posted from onDeleteFinished to report a finished deletion on the UI thread.
 */
class AntiVirusInfectionListActivity$1 implements Runnable {

    private AntiVirusInfectionListActivity  activity;

    AntiVirusInfectionListActivity$1(final AntiVirusInfectionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        // Dismiss delete progress indicator.
        activity.dismissDialog();

        // Indicate whether the deletion succeeded.
        if (!activity.deleteInProgress && !activity.toastShown) {

            // At most one toast is shown per deletion. A failure toast wins, a bulk delete that
            // removed nothing gets the unneeded toast, and a single delete without failure shows
            // none.
            if (activity.deleteFailed) {
                Toast.makeText(activity, activity.getText(R.string.antivirus_delete_failed), Toast.LENGTH_LONG).show();
                activity.toastShown = true;
            } else if (!activity.isSingleDelete && !activity.hasDeletedItems) {
                Toast.makeText(activity, activity.getText(R.string.antivirus_delete_suspected_unneeded),
                        Toast.LENGTH_LONG).show();
                activity.toastShown = true;
            }
        }

        // Launch the Rate and Review dialog, if criteria for showing have been fulfilled.
        if (activity.shouldRequestReview) {
            // Runs regardless of the toast, so a run with any non-failed file still asks for a
            // review.
            RateAndReviewRequestManager.requestReview();
        }
    }
}
