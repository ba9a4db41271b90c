package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.dialogs.ActivateWithCodeDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;

/**
 * The activation screen: asks for the subscription code (ActivateWithCodeDialog) and activates it
 * through UpdateHelperActivity. A code handed over in "wsa.extra.subscription.code" (from an
 * activation SMS), or else the key of an activation SMS reply that ActivationSmsHandler stored, is
 * activated at once. On success the main screen opens; otherwise the reason the updater gives is
 * shown and the code is asked again.
 */
public class WelcomeScreenActivity extends FragmentActivity implements BaseDialog.DialogResultListener,
        AppDialog.IDialogListener {
    private static final String DIALOG_TAG = "wsa.activate_with_code";
    private static final String RESULT_DIALOG_TAG = "wsa.activation_result";
    private static final int REQUEST_ACTIVATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);
        ActivationSmsOptOut.registerSmsListener(this);
        if (savedInstanceState == null) {
            String code = codeOf(getIntent());
            if (code != null) {
                activate(code);
            } else {
                askCode();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String code = codeOf(intent);
        if (code != null) {
            activate(code);
        }
    }

    /** The stored key is taken once: after a refusal the code is asked, not the key sent again. */
    private static String codeOf(Intent intent) {
        String code = intent.getStringExtra("wsa.extra.subscription.code");
        if (code == null) {
            ApplicationSettings settings = ApplicationSettings.getInstance();
            code = settings.getString(ApplicationSettings.Key.LONG_SUBSCRIPTION_NUMBER);
            settings.setActivationKey("");
        }
        return code == null || code.isEmpty() ? null : code;
    }

    private void askCode() {
        if (getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
            new ActivateWithCodeDialog().show(getSupportFragmentManager(), DIALOG_TAG);
        }
    }

    private void activate(String code) {
        Intent intent = new Intent(this, UpdateHelperActivity.class);
        intent.putExtra("updatehelper.subscription_key", code);
        intent.putExtra("updatehelper.starting_dialog_code", 1);
        startActivityForResult(intent, REQUEST_ACTIVATE);
    }

    @Override
    public final void onDialogResult(String tag, int resultCode, Bundle data) {
        if (!DIALOG_TAG.equals(tag)) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            activate(data.getString("activation_dlg_subs_code"));
        } else if (resultCode == -2) {
            // Closed without a code
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ACTIVATE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK || resultCode == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (UiHelper.showUpdaterResultDialogDefault(resultCode, this, this, RESULT_DIALOG_TAG) == null) {
            askCode();
        }
    }

    @Override
    public final void onDialogInput(int code, String text) {
    }

    /** Once the user has read why the code was not taken, the code is asked again. */
    @Override
    public final void onDialogClosed(int buttonID, String tag) {
        if (RESULT_DIALOG_TAG.equals(tag)) {
            askCode();
        }
    }
}
