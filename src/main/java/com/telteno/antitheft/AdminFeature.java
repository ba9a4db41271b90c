/*
 * Carries out anti-theft actions requested by an administrator. Each action reads the reply
 * address from FsmsUpdateInformation's engine version and sets adminActionPending on the AntiTheft
 * singleton before handing off. Wipe, lock and alarm go to the singleton's cached features, locate
 * builds a new LocateFeature, and reset starts RemoteATService with an intent.
 */
package com.telteno.antitheft;

import android.content.Intent;

import com.telteno.core.feature.antitheft.IAdminFeature;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;

public class AdminFeature implements IAdminFeature {

    private final MobileSecurityApplication application;

    @Override
    public final void wipe(String adminId, String pass) {
        final String replyAddress = FsmsUpdateInformation.getInstance(application).getEngineVersion();
        AntiTheft antiTheft = AntiTheft.getInstance();
        antiTheft.adminActionPending = true;
        antiTheft.getWipeFeature().wipe(replyAddress, adminId, pass);
    }

    @Override
    public final void lock(String adminId, String pass) {
        final FsmsUpdateInformation instance = FsmsUpdateInformation.getInstance(application);
        final String replyAddress = instance.getEngineVersion();
        AntiTheft antiTheft = AntiTheft.getInstance();
        String licenseKey = instance.getLicenseKey();
        String lockPassword;
        // When the lock feature reports its password as insufficient and the license key is
        // exactly 12 characters long, the last five characters (indices 7 to 11) become the lock
        // password instead of pass; any other key length falls back to pass.
        if (!antiTheft.getLockFeature2().isPasswordSufficient() && licenseKey != null && licenseKey.length() == 12)
            lockPassword = licenseKey.substring(7, 12);
        else
            lockPassword = pass;
        antiTheft.adminActionPending = true;
        antiTheft.getLockFeature2().lock(replyAddress, adminId, lockPassword);
    }

    @Override
    public final void reset(String adminId) {
        final String replyAddress = FsmsUpdateInformation.getInstance(application).getEngineVersion();
        AntiTheft.getInstance().adminActionPending = true;
        // Reset is the only action sent through a service intent; the extras carry the reply
        // address and admin id, and no password is passed.
        Intent service = new Intent(application, RemoteATService.class);
        service.setAction("com.telteno.ms.remote.at.RESET");
        service.putExtra("extra.at.reply.addr", replyAddress);
        service.putExtra("extra.at.admin.id", adminId);
        application.startService(service);
    }

    @Override
    public final void locate(String adminId) {
        final String replyAddress = FsmsUpdateInformation.getInstance(application).getEngineVersion();
        AntiTheft antiTheft = AntiTheft.getInstance();
        antiTheft.adminActionPending = true;
        new LocateFeature(antiTheft.application).locate(replyAddress, adminId);
    }

    @Override
    public final void soundAlarm(String adminId, String pass) {
        final String replyAddress = FsmsUpdateInformation.getInstance(application).getEngineVersion();
        AntiTheft antiTheft = AntiTheft.getInstance();
        antiTheft.adminActionPending = true;
        SoundAlarmFeature alarmFeature = antiTheft.getSoundAlarmFeature();
        alarmFeature.startAlarmWithText(replyAddress, adminId, "-1", pass);
    }

    public AdminFeature(MobileSecurityApplication mobilesecurityapplication) {
        application = mobilesecurityapplication;
    }
}
