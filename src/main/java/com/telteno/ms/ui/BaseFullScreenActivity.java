/*
 * Activity base that tracks one open dialog by tag, saves the tag across recreation, dismisses the
 * dialog on pause or state save and shows it again in onPostResume. Subclasses build dialogs in
 * createDialog and return the tag, which becomes currentDialog until onDialogClosed clears it.
 * Orientation is locked on small screens at creation.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.tracking.TrackableActivity;

public abstract class BaseFullScreenActivity extends TrackableActivity
    implements AppDialog.IDialogListener
{

    public BaseFullScreenActivity()
    {
    }

    /**
     * Returns the tag of the dialog it showed, or null when none was shown.
     */
    protected abstract String createDialog(String s);

    /**
     * A request for the tag already open is ignored unless flag forces it; otherwise the open
     * dialog is dismissed before the new one is created.
     */
    final void showDialog(String s, boolean flag)
    {
        if (s == null || !s.equals(currentDialog) || flag)
        {
            if (currentDialog != null)
            {
                AppDialog.setDialogSettingsActivity(currentDialog, this, null);
                AppDialog.dismissDialog(currentDialog, this);
                currentDialog = null;
            }
            currentDialog = createDialog(s);
        }
    }

    protected final void dismissDialog()
    {
        if (currentDialog != null)
        {
            AppDialog.setDialogSettingsActivity(currentDialog, this, null);
            AppDialog.dismissDialog(currentDialog, this);
            currentDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        UiHelper.lockOrientationOnSmallScreen(this);
        if (bundle != null)
        {
            // Only the tag is restored here; the dialog itself reappears in onPostResume.
            currentDialog = bundle.getString("base.setting.activity.dialog");
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Cleared so the reshown dialog can be dismissed on the next pause; forcing is required
        // because the tag already equals currentDialog.
        dialogDismissed = false;
        if (currentDialog != null)
        {
            showDialog(currentDialog, true);
        }
    }

    @Override
    public void onPause()
    {
        // Dismisses without clearing the tag, so onPostResume can reshow it; the flag stops a
        // second dismissal when onSaveInstanceState also runs before the next resume.
        if (currentDialog != null && !dialogDismissed)
        {
            AppDialog.setDialogSettingsActivity(currentDialog, this, null);
            AppDialog.dismissDialog(currentDialog, this);
            dialogDismissed = true;
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        // The tag is saved before the dismissal below, which leaves it set, so recreation restores
        // the dialog.
        bundle.putString("base.setting.activity.dialog", currentDialog);
        if (currentDialog != null && !dialogDismissed)
        {
            AppDialog.setDialogSettingsActivity(currentDialog, this, null);
            AppDialog.dismissDialog(currentDialog, this);
            dialogDismissed = true;
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDialogClosed(int i, String s)
    {
        // Clearing the tag keeps a closed dialog from being reshown on resume.
        currentDialog = null;
    }

    @Override
    public void onDialogInput(int i, String s)
    {
    }

    private boolean dialogDismissed;
    protected String currentDialog;
}
