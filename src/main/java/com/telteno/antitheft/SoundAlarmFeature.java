/*
 * Turns sound-alarm requests into start commands for RemoteATService. Starting passes the reply
 * address, text, repeat count and PIN as string extras under the ALARM action; stopping sends
 * ALARM_OFF with the extra set to "0". Both methods start the service through the application
 * given to the constructor.
 */
package com.telteno.antitheft;

import android.content.Intent;

import com.telteno.core.feature.antitheft.ISoundAlarmFeature;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;

public class SoundAlarmFeature implements ISoundAlarmFeature
{
    private MobileSecurityApplication application = null;

    public SoundAlarmFeature(MobileSecurityApplication application)
    {
        this.application = application;
    }

    @Override
    public final void startAlarmWithText(String recipient, String text, String repeatCount,
            String pin)
    {
        Intent startRemoteATServiceIntent = new Intent(application, RemoteATService.class);

        startRemoteATServiceIntent.setAction("com.telteno.ms.remote.at.ALARM");
        startRemoteATServiceIntent.putExtra("extra.at.reply.addr", recipient);
        startRemoteATServiceIntent.putExtra("extra.at.admin.id", text);
        // The repeat count travels as a string under extra.at.extra, the same key that stopAlarm
        // sets to "0".
        startRemoteATServiceIntent.putExtra("extra.at.extra", repeatCount);
        startRemoteATServiceIntent.putExtra("extra.at.lock.key", pin);

        application.startService(startRemoteATServiceIntent);
    }

    @Override
    public final void stopAlarm()
    {
        Intent startRemoteATServiceIntent = new Intent(application, RemoteATService.class);

        startRemoteATServiceIntent.setAction("com.telteno.ms.remote.at.ALARM_OFF");
        startRemoteATServiceIntent.putExtra("extra.at.extra", "0");

        application.startService(startRemoteATServiceIntent);
    }
}
