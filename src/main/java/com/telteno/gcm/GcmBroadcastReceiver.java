/*
 * Picks which intent service handles an incoming GCM broadcast: the Play Services one when the
 * resource flag enables it, otherwise the helper-library one.
 */
package com.telteno.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GcmBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected final String getGCMIntentServiceClassName(Context context) {
        if (GcmHelper.usesGooglePlayServices(context)) {
            return GcmIntentServiceGPS.class.getName();
        }
        return GcmIntentServiceNormal.class.getName();
    }

}
