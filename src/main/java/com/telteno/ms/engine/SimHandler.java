package com.telteno.ms.engine;

import android.content.Context;
import android.content.Intent;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.antitheft.SimChangedAlertService;
import com.telteno.common.DeviceInformation;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.core.feature.Feature;

/**
 * Notices a changed SIM while anti-theft is on: the subscriber id of the loaded SIM is compared
 * with the one anti-theft knows, and on a difference the alert service sends the alert SMS and the
 * device is locked. The new SIM becomes the known one once the alert went out.
 */
public class SimHandler {
    private static SimHandler instance = null;

    private final Context context;
    private boolean alertPending = false;

    private SimHandler(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized SimHandler getInstance(Context context) {
        if (instance == null)
            instance = new SimHandler(context);
        return instance;
    }

    public final synchronized void onSimLoaded() {
        String current = DeviceInformation.getSubscriberId(context);
        if (current == null)
            return;
        AntiTheftSettings settings = AntiTheft.getInstance().getSettings();
        String known = settings.getPreviousImsi();
        if (known == null || known.length() == 0) {
            settings.setPreviousImsi(current);
        } else if (!known.equals(current) && Feature.ANTI_THEFT.isActive(context)) {
            alertPending = true;
            startAlert();
            // the lock of a SIM change (command type 8, no reply)
            context.startService(new Intent(context, RemoteATService.class).setAction("com.telteno.ms.remote.at.SIM_CHANGE_LOCK"));
        }
    }

    /** After unlocking, a SIM change alert that has not gone out yet is tried again. */
    public final synchronized void handleUserPresent() {
        if (alertPending)
            startAlert();
    }

    public final synchronized void onAlertSent() {
        alertPending = false;
        String current = DeviceInformation.getSubscriberId(context);
        if (current != null)
            AntiTheft.getInstance().getSettings().setPreviousImsi(current);
    }

    private void startAlert() {
        context.startService(new Intent(context, SimChangedAlertService.class));
    }
}
