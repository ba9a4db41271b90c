package com.telteno.antitheft;

import android.content.Intent;

import com.telteno.core.feature.antitheft.IAdminFeature;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;

public class AdminFeature implements IAdminFeature {

    private final MobileSecurityApplication application;

    @Override
    public final void lockScreenWithMessage(String s, String s1) {
        final String s2 = FsmsUpdateInformation.getInstance(application).getEngineVersion();
        AntiTheft antiTheft = AntiTheft.getInstance();
        antiTheft.adminActionPending = true;
        antiTheft.getWipeFeature().wipe(s2, s, s1);
    }

    @Override
    public final void setAdminPassword(String s, String s1) {
        final FsmsUpdateInformation instance = FsmsUpdateInformation.getInstance(application);
        final String s2 = instance.getEngineVersion();
        AntiTheft antiTheft = AntiTheft.getInstance();
        String s3 = instance.getLicenseKey();
        String s4;
        if (!antiTheft.getLockFeature2().isPasswordSufficient() && s3 != null && s3.length() == 12)
            s4 = s3.substring(7, 12);
        else
            s4 = s1;
        antiTheft.adminActionPending = true;
        antiTheft.getLockFeature2().lock(s2, s, s4);
    }

    @Override
    public final void lockScreen(String s) {
        final String s1 = FsmsUpdateInformation.getInstance(application).getEngineVersion();
        AntiTheft.getInstance().adminActionPending = true;
        Intent service = new Intent(application, RemoteATService.class);
        service.setAction("com.telteno.ms.remote.at.RESET");
        service.putExtra("extra.at.reply.addr", s1);
        service.putExtra("extra.at.admin.id", s);
        application.startService(service);
    }

    @Override
    public final void unlockScreen(String s) {
        final String s1 = FsmsUpdateInformation.getInstance(application).getEngineVersion();
        AntiTheft antiTheft = AntiTheft.getInstance();
        antiTheft.adminActionPending = true;
        new LocateFeature(antiTheft.application).locate(s1, s);
    }

    @Override
    public final void resetPassword(String s, String s1) {
        final String replyAddr = FsmsUpdateInformation.getInstance(application).getEngineVersion();
        AntiTheft antiTheft = AntiTheft.getInstance();
        antiTheft.adminActionPending = true;
        SoundAlarmFeature alarmFeature = antiTheft.getSoundAlarmFeature();
        alarmFeature.startAlarmWithText(replyAddr, s, "-1", s1);
    }

    public AdminFeature(MobileSecurityApplication mobilesecurityapplication) {
        application = mobilesecurityapplication;
    }
}
