/*
 * Eager singleton that loads the parental control settings, exposes the settings notifier, and
 * asks ActivityControlService to turn exploitation protection on or off through a started-service
 * intent.
 */
package com.telteno.parentalcontrol;

import android.content.Intent;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.ms.engine.MobileSecurityApplication;

public class ParentalControl {

    private static ParentalControl instance = new ParentalControl();


    /**
     * Fetched once, when the singleton is built during class initialization; a later change to the
     * application instance is not picked up.
     */
    private final MobileSecurityApplication application = MobileSecurityApplication.getInstance();

    public static ParentalControl getInstance() {
        return instance;
    }

    private ParentalControl() {
    }

    /**
     * Loads the parental control settings, so their changes reach the notifier's listeners.
     */
    public static void initialize() {
        ParentalControlSettings.getInstance();
    }

    public static ParentalControlSettingsNotifier getSettingsNotifier() {
        return ParentalControlSettingsNotifier.getInstance();
    }

    public final void setExploitationProtection(boolean enabled) {
        Intent intent = new Intent(application, ActivityControlService.class);
        // The extra's value is 2 in both cases; only the extra's key changes with enabled.
        int con = 2;
        intent.putExtra(enabled
                ? "com.telteno.activitymonitor.extra.enableExploitationProtection"
                : "com.telteno.activitymonitor.extra.DisableExploitationProtection", con);
        // Each call sends a new request to the service, so two calls with the same flag send the
        // same intent twice.
        application.startService(intent);
    }
}
