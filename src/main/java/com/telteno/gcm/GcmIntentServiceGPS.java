/*
 * Handles GCM intents in Play Services mode on the IntentService worker thread: intents with
 * extras are dumped, and only those that Play Services classifies as plain "gcm" messages go to
 * GcmDelegate.handleMessage.
 */
package com.telteno.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentServiceGPS extends IntentService {

    private final GcmDelegate delegate;

    public GcmIntentServiceGPS() {
        super("GcmIntentServiceGPS");
        this.delegate = new GcmDelegate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            GcmDelegate.dumpExtras(intent);
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            if ("gcm".equals(gcm.getMessageType(intent))) {
                GcmDelegate.handleMessage(MobileSecurityApplication.getInstance(), intent);
            }
        }
    }
}
