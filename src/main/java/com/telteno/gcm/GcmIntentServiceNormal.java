/*
 * Receives GCM callbacks from the helper library when Play Services mode is off. A new non-empty
 * registration id is stored and reported through GcmHelper.registerOnServer, and an unregistration
 * clears the stored id and version. Messages are dumped and passed to GcmDelegate.handleMessage
 * with the callback's context.
 */
package com.telteno.gcm;

import android.content.Context;
import android.content.Intent;

import com.telteno.core.RuntimeEngine;
import com.telteno.ms.settings.ApplicationSettings;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GcmIntentServiceNormal extends GCMBaseIntentService {

    private final String tag;
    private final GcmDelegate delegate;

    public GcmIntentServiceNormal() {
        super("GcmIntentServiceNormal");
        this.tag = "GcmIntentServiceNormal";
        this.delegate = new GcmDelegate();
    }

    @Override
    protected final void onRegistered(String registrationId) {
        // A null or empty id is ignored, leaving any previously stored registration in place.
        if (registrationId != null && registrationId.length() > 0) {
            GcmHelper.getInstance().registerOnServer(registrationId);
        }
    }

    @Override
    protected final void onUnregistered() {
        GcmHelper.getInstance();
        GcmHelper.clearRegistration();
    }

    @Override
    protected final void onMessage(Context context, Intent intent) {
        GcmDelegate.dumpExtras(intent);
        GcmDelegate.handleMessage(context, intent);
    }

    @Override
    public final void checkRegistration(Context context) {
        // If GCMRegistrar.isRegistered is false, the stored registration is cleared. Otherwise, a stored id
        // that differs from the registrar's id triggers a refresh.
        if (! GCMRegistrar.isRegistered(context)) {
            GcmHelper.getInstance();
            GcmHelper.clearRegistration();
            return;
        }
        String newRegistrationId = GCMRegistrar.getRegistrationId(context);
        String registeredId = ApplicationSettings.getInstance().getGcmRegistrationId();
        // With no stored id, no update is requested even if the registrar has one.
        if (registeredId != null && registeredId.length() > 0 && ! registeredId.equals(newRegistrationId)) {
            RuntimeEngine.getInstance();
            RuntimeEngine.updateGcmRegistration(true);
        }
    }

    @Override
    protected final boolean onRecoverableError() {
        // Returning false tells the library not to retry after a recoverable error.
        return false;
    }
}
