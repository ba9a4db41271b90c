package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telteno.core.SubscriptionManager;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;

/**
 * The licence agreement. Once accepted (stored in the settings) it is not shown again: the screen
 * passes on to the activation screens, or to the main screen when a licence is already stored.
 */
public class EulaActivity extends TrackableActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ApplicationSettings.getInstance().isLicenseAccepted()) {
            proceed();
            return;
        }
        setContentView(R.layout.activity_eula);
        findViewById(R.id.eula_accept_button).setOnClickListener(this);
        findViewById(R.id.eula_decline_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.eula_accept_button) {
            ApplicationSettings.getInstance().acceptLicense();
            proceed();
        } else {
            finish();
        }
    }

    /**
     * Without a licence the user activates: on the welcome of the web login when the build has a
     * login portal, else on the code entry. With SMS activation the SMS check may hold the user here.
     */
    private void proceed() {
        if (ActivationSmsOptOut.blockIfSmsMissing(this)) {
            return;
        }
        Intent intent;
        if (SubscriptionManager.getInstance().getServiceState() != ServiceState.Undefined) {
            intent = new Intent(this, MainActivity.class);
        } else if (getString(R.string.config_safe_services_center_uuid).isEmpty()) {
            intent = new Intent(this, WelcomeScreenActivity.class);
        } else {
            intent = new Intent(this, SafeWelcomeActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
