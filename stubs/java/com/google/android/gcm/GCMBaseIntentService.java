// Stand-in for the legacy GCM client library (com.google.android.gcm.GCMBaseIntentService):
// dispatches the registration and message intents to the app's callbacks; no retries.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                onRegistered(registrationId);
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
                onUnregistered();
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_ERROR) != null) {
                onRecoverableError();
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(this, intent);
        }
        checkRegistration(this);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered();

    protected abstract void onMessage(Context context, Intent intent);

    /** Called after each intent, to bring the app's stored registration in line. */
    public abstract void checkRegistration(Context context);

    /** @return whether the library should retry; the stand-in never retries */
    protected boolean onRecoverableError() {
        return true;
    }
}
