package com.telteno.ms.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.common.BuildConfiguration;

/**
 * Starts activation only in demo builds, and the broadcast is ignored in other builds.
 */
public class ActivationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if(BuildConfiguration.getInstance().isDemoBuild) {
            context.startService(new Intent(context, ActivationService.class));
        }
    }
}
