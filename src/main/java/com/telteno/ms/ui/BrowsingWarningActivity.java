/*
 * Abstract base for an activity that shows a warning about a URL passed in its intent, or a
 * degraded-protection dialog when the intent asks for one. The warning is a managed dialog with id
 * 1. onResume shows it, onCreateDialog builds it from the intent's URL, and onPause removes it
 * again, so every resume rebuilds it. Dismissing the warning in any way finishes the activity. The
 * open-browser button also starts BrowserActivity in a new task.
 */
package com.telteno.ms.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.dialogs.BPDegradedDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;

public abstract class BrowsingWarningActivity extends TrackableActivity implements View.OnClickListener {
    /**
     * Must match case 1 in onCreateDialog.
     */
    private final int warningDialogId = 1;
    private WarningDialog warningDialog = null;
    private Button openBrowserButton = null;
    private Button cancelButton = null;

    /**
     * A title-less, cancelable dialog with a transparent window background. On small screens its
     * width is stretched to fill the screen.
     */
    private class WarningDialog extends Dialog {
        public WarningDialog(BrowsingWarningActivity context, View dialogLayoutView) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(dialogLayoutView);

            if (UiHelper.isSmallScreen(BrowsingWarningActivity.this)) {
                WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
                // Copying the current attributes first keeps every other window setting and
                // changes only the width.
                layout.copyFrom(getWindow().getAttributes());
                layout.width = WindowManager.LayoutParams.FILL_PARENT;
                getWindow().setAttributes(layout);
            }

            getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            setCancelable(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent startIntent = getIntent();

        if ((startIntent != null) && startIntent.getBooleanExtra("extra_show_degrade", false)) {
            // The tag lookup keeps repeated resumes from adding a second degraded dialog while one
            // is already shown.
            if (getSupportFragmentManager().findFragmentByTag("bp_warn_degrade") == null) {
                BaseDialog browserDegradedDialog = new BPDegradedDialog();
                browserDegradedDialog.resultPending = true;
                browserDegradedDialog.show(getSupportFragmentManager(), "bp_warn_degrade");
            }
        } else {
            showDialog(this.warningDialogId);
        }
    }

    @Override
    public void onPause() {
        if (this.warningDialog != null) {
            // The listener is cleared first so that removeDialog's dismissal does not finish the
            // activity when it is only pausing.
            this.warningDialog.setOnDismissListener(null);
        }

        // Removing the dialog, rather than just dismissing it, makes the next showDialog call
        // onCreateDialog again with the current intent data.
        removeDialog(this.warningDialogId);
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle bundle) {
        switch (dialogId) {
        case 1:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View dialogLayout = layoutInflater.inflate(R.layout.browsing_warning_dialog, null);

            // Stays empty when the intent has no URL, so the warning text receives an empty
            // substitution.
            String message = "";
            String url = getIntent().getStringExtra("extra_url");

            if (url != null) {
                // The scheme and "://" are dropped. Example: a 45-character remainder whose first
                // slash is at index 11 becomes its first 30 characters plus an ellipsis. One whose
                // host runs to 35 characters before the slash shows only the host. A remainder of
                // 30 characters or fewer that ends in a slash loses that slash.
                int delimIndex = url.indexOf("://");

                if (delimIndex != -1) {
                    url = url.substring(delimIndex + 3);
                }

                if ((url.length() > 30) && ((delimIndex = url.indexOf('/')) != -1)) {
                    // URL is longer than 30 chars and has a 'slash' after protocol.
                    if (delimIndex >= 30) {
                        // Keep the whole host part when it reaches 30 chars.
                        message = url.substring(0, delimIndex);
                    } else {
                        message = url.substring(0, 30);
                        message += "\u2026";
                    }
                } else if (url.endsWith("/")) {
                    // Strip trailing slash.
                    message = url.substring(0, url.length() - 1);
                } else {
                    // Also covers remainders longer than 30 characters with no slash, which are
                    // shown whole.
                    message = url;
                }
            }

            TextView messageTextView = (TextView) dialogLayout.findViewById(R.id.tv_warning_text1);
            message = getString(R.string.warning_dialog_text1, message);
            messageTextView.setText(message);

            messageTextView = (TextView) dialogLayout.findViewById(R.id.tv_warning_text2);
            // This text comes from the layout, and each literal "%s" in it is replaced by the
            // secure browsing string.
            message = (String) messageTextView.getText();
            messageTextView.setText(message.replaceAll("%s", getString(R.string.secure_web_browsing)));

            this.warningDialog = new WarningDialog(this, dialogLayout);

            this.openBrowserButton = (Button) dialogLayout.findViewById(R.id.bt_warning_open_browser);
            this.openBrowserButton.setOnClickListener(this);

            this.cancelButton = (Button) dialogLayout.findViewById(R.id.bt_warning_cancel);
            this.cancelButton.setOnClickListener(this);

            // Touching outside cancels the dialog, which dismisses it and, through the listener
            // below, finishes the activity.
            this.warningDialog.setCanceledOnTouchOutside(true);
            this.warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Skips finish when the activity is already finishing.
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });

            return this.warningDialog;
        default:
            return null;
        }
    }

    @Override
    public void onClick(View view) {
        // Dismissing first fires the listener, which finishes this activity for either button, so
        // the cancel button needs nothing more.
        this.warningDialog.dismiss();

        if (view == this.openBrowserButton) {
            MobileSecurityApplication application = MobileSecurityApplication.getInstance();

            Intent browserIntent = new Intent(Intent.ACTION_MAIN);
            // The browser is started in a new task while this activity is already finishing from
            // the dismissal above.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setClass(application, BrowserActivity.class);

            startActivity(browserIntent);
        }
    }
}
