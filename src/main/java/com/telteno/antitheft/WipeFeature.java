/*
 * Holds a wipe-in-progress flag behind synchronized accessors and turns a wipe request into a WIPE
 * start command for RemoteATService with the reply address, text and PIN. The flag is only stored
 * and returned here; wipe neither reads nor sets it.
 */
package com.telteno.antitheft;

import android.content.Intent;

import com.telteno.core.feature.antitheft.IWipeFeature;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;

public class WipeFeature implements IWipeFeature
{
    private final MobileSecurityApplication application;
    /**
     * Returned by isWipeEnabled and set by setWipeEnabled, both under the instance lock.
     */
    private boolean wipeInProgress = false;

    public WipeFeature(MobileSecurityApplication application)
    {
        this.application = application;
    }

    @Override
    public final synchronized boolean isWipeEnabled()
    {
        return wipeInProgress;
    }

    @Override
    public final synchronized void setWipeEnabled(boolean wipeInProgress)
    {
        this.wipeInProgress = wipeInProgress;
    }

    @Override
    public final void wipe(String recipient, String text, String pin)
    {
        Intent startRemoteATServiceIntent = new Intent(application, RemoteATService.class);

        startRemoteATServiceIntent.setAction("com.telteno.ms.remote.at.WIPE");
        startRemoteATServiceIntent.putExtra("extra.at.reply.addr", recipient);
        startRemoteATServiceIntent.putExtra("extra.at.admin.id", text);
        startRemoteATServiceIntent.putExtra("extra.at.lock.key", pin);

        application.startService(startRemoteATServiceIntent);
    }
}
