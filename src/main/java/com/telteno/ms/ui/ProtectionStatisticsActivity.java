/*
 * Shows the protection statistics dialog whenever the activity resumes without it, and finishes on
 * the dialog's first result. When launched with the forced extra, it first starts the expired
 * intent from NotificationPendingIntent with show_forced set.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telteno.common.NotificationPendingIntent;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.ProtectionStatisticDialog;

public class ProtectionStatisticsActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener
{
    /**
     * Boolean extra read once in onCreate; false when missing.
     */
    public static String forcedExtraKey = "e1";
    private boolean showForced = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        showForced = intent.getBooleanExtra(forcedExtraKey, false);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        String tag = "protection_statistic_dialog";
        // Looking up the tag keeps resumes and recreation from stacking a second dialog.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (fragment == null)
        {
            BaseDialog dialog = new ProtectionStatisticDialog();
            dialog.resultPending = true;
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    @Override
    protected final String createDialog(String dialogTag)
    {
        // No dialog here is built by tag.
        return null;
    }

    @Override
    public final void onDialogResult(String tag, int dialogCode, Bundle payload)
    {
        // Any result code, positive or not, leads here.
        if (showForced)
        {
            Intent intent = NotificationPendingIntent.createExpiredIntent(this);
            intent.putExtra("show_forced", true);

            startActivity(intent);
        }

        finish();
    }
}
