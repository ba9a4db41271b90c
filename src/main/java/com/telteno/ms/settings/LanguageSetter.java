/*
 * Broadcast receiver that changes build configuration and clock state from intent extras. When a
 * nonzero "msp" extra or an "automatic_activation" extra is present, it may change the build mode
 * or demo flag, then clears cached info XML and promotion messages and refreshes
 * ApplicationSettings so they are rebuilt under the new configuration. A "time" extra separately
 * sets a fixed clock time.
 */
package com.telteno.ms.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.common.BuildConfiguration;
import com.telteno.core.FClock;

import java.util.LinkedList;
import java.util.List;

public class LanguageSetter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        List<String> locales = new LinkedList<String>();

        // A missing "msp" extra reads as 0. Any nonzero value triggers the clearing below, but
        // only 1 or 2 changes the mode; for example, msp = 3 clears the caches and leaves the mode
        // unchanged.
        int mspId = intent.getIntExtra("msp", 0);
        boolean isAutoActivation = intent.hasExtra("automatic_activation");
        if (mspId != 0 || isAutoActivation) {
            if (mspId == 1 || mspId == 2) {
                BuildConfiguration.getInstance().mode = mspId;
            }
            if (isAutoActivation) {
                BuildConfiguration.getInstance().isDemoBuild = intent.getBooleanExtra("automatic_activation", false);
            }
            FsmsUpdateInformation fui = FsmsUpdateInformation.getInstance(context);
            fui.clearInfoXml();
            fui.clearPromotionMessages();
            ApplicationSettings.getInstance().refresh();
        }
        if (intent.hasExtra("time")) {
            // The key is known to exist here, so -1000 is only used when the extra is not stored
            // as a long.
            final long timeFromIntent = intent.getLongExtra("time", -1000L);
            FClock.getInstance().fixedTime = timeFromIntent;
        }
    }
}
