/*
 * Shows a full-screen expiry notice built from the subscription's expiration status. On each
 * resume it picks one of four dialog tags (expired or expiring soon, each in a trial and a
 * subscribed form), stores the current date as the time the expiry dialog was last shown, and asks
 * the base class to show that tag. createDialog turns a tag into a dialog id plus a bundle holding
 * a title, a message and a flag. onDialogClosed maps the pressed button to an activity result and
 * finishes.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;

import com.telteno.common.BuildConfiguration;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.FClock;
import com.telteno.core.Ntp;
import com.telteno.core.SubscriptionManager;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.text.DateFormat;
import java.util.Date;

public class SafeExpiredActivity extends BaseFullScreenActivity {

    private static final String DIALOG_EXPIRED_TRIAL = "dlg.expired.trial";
    private static final String DIALOG_EXPIRED_SUBSCRIBED = "dlg.expired.subscribed";
    private static final String DIALOG_EXPIRES_SOON_TRIAL = "dlg.soon.expires.trial";
    private static final String DIALOG_EXPIRES_SOON_SUBSCRIBED = "dlg.soon.expires.subscribed";

    @Override
    protected void onPostResume() {
        super.onPostResume();
        final String freeVersionUrl = BuildConfiguration.getInstance().resources.getString(R.string.config_safe_free_version_url);
        SubscriptionManager sm = SubscriptionManager.getInstance();
        final ExpirationInfo expirationInfo = sm.getExpirationInfo();
        ExpirationInfo.Status expirationstatus = expirationInfo.status;

        // Builds that require activation get the subscribed wording; all others get the trial
        // wording.
        boolean isResponse = BuildConfiguration.getInstance().requiresActivation();

        String dialogName = null;
        switch (expirationstatus) {
        // Free is handled exactly like Expired, so a free user sees the expired dialog.
        case Free:
        case Expired:
            dialogName = (isResponse) ? DIALOG_EXPIRED_SUBSCRIBED : DIALOG_EXPIRED_TRIAL;
            break;

        case ExpiresSoon:
        case ExpiresVerySoon:
            dialogName = (isResponse) ? DIALOG_EXPIRES_SOON_SUBSCRIBED : DIALOG_EXPIRES_SOON_TRIAL;
            break;
            
        // Any other status leaves dialogName null, and that null still reaches showDialog below.
        default:
            break;
        }

        FClock fClock = FClock.getInstance();
        // Check if the SyncedTime has been set, if yes use it, if no then use Ntp time.
        Date d = (fClock.fixedTime == -1000) ? Ntp.getInstance(this).getCurrentDate() : new Date(fClock.fixedTime);
        // The date is saved on every resume, before the dialog is requested and whether or not a
        // tag was chosen.
        ApplicationSettings.getInstance().putDate(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE, d);
        super.showDialog(dialogName, false);
    }

    @Override
    protected final String createDialog(final String dialogTag) {
        SubscriptionManager sm = SubscriptionManager.getInstance();
        final ExpirationInfo expirationInfo = sm.getExpirationInfo();
        // Formatted in the default locale's date style; only the two expires-soon titles use it.
        String date = DateFormat.getDateInstance().format(expirationInfo.expirationDate);
        // Stays -1 when the tag matches none of the four constants, which makes the method return
        // null.
        int dialogId = -1;
        Bundle bundle = new Bundle();
        if (DIALOG_EXPIRED_TRIAL.equals(dialogTag)) {
            // Trial tags use id 901 and subscribed tags use 900; param1 is true for the expired
            // dialogs and false for the expires-soon ones.
            dialogId = 901;
            
            bundle.putBoolean("param1", true);
            bundle.putString("title", getString(R.string.trial_ended_title));
            bundle.putString("message", getString(R.string.trial_ended));

        } else if (DIALOG_EXPIRED_SUBSCRIBED.equals(dialogTag)) {
            dialogId = 900;

            bundle.putBoolean("param1", true);
            bundle.putString("title", getString(R.string.trial_ended_title));
            bundle.putString("message", getString(R.string.license_expired, getString(R.string.config_safe_contact_support_uuid)));

        } else if (DIALOG_EXPIRES_SOON_TRIAL.equals(dialogTag)) {
            dialogId = 901;

            bundle.putBoolean("param1", false);
            bundle.putString("title", getString(R.string.trial_will_end_title, date));
            bundle.putString("message", getString(R.string.trial_will_end));

        } else if (DIALOG_EXPIRES_SOON_SUBSCRIBED.equals(dialogTag)) {
            dialogId = 900;

            bundle.putBoolean("param1", false);
            bundle.putString("title", getString(R.string.official_license_will_expire_title, date));
            bundle.putString("message", getString(R.string.official_license_will_expire, getString(R.string.config_safe_contact_support_uuid)));
        }

        if (dialogId != -1) {
            return AppDialog.showCategory10Dialog(dialogId, bundle, dialogTag, this, this);
        } else {
            return null;
        }
    }

    @Override
    public final void onDialogClosed(final int which, final String dialogTag) {
        super.onDialogClosed(which, dialogTag);

        // Only the two trial tags count as free, so both subscribed tags take the purchase branch.
        boolean isFree = DIALOG_EXPIRED_TRIAL.equals(dialogTag) || DIALOG_EXPIRES_SOON_TRIAL.equals(dialogTag);
        // Any button other than 2 cancels. With 2, a trial tag returns -12 (tracked as
        // connect_to_safe) and a subscribed tag returns -11 (tracked as purchase_started). Each
        // branch sets the result before finish so the caller receives it, and the tracking call
        // still runs because finish does not leave the method.
        if (2 != which) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            TrackingHelper.getInstance().track(29, "cancel");
        } else if (isFree) {
            setResult(-12);
            finish();
            TrackingHelper.getInstance().track(29, "connect_to_safe");
        } else {
            setResult(-11);
            finish();
            TrackingHelper.getInstance().track(29, "purchase_started");
        }
    }
}
