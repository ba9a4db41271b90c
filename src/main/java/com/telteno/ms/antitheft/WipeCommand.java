/*
 * Carries out a remote wipe of the device and answers the request that asked for it. When the
 * subscription allows anti-virus, start binds to the scan service and arms a one-count latch that
 * the connection callback releases. Later, canFinish runs the wipe and then unbinds. During the
 * wipe, wipeDevice turns off automatic virus scans and the download receiver. It then waits
 * briefly for the scan service so it can disable two scan paths and stretch the scan interval, and
 * only then runs DeviceWiper.
 */
package com.telteno.ms.antitheft;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.DeviceWiper;
import com.telteno.antivirus.receiver.OnDownloadCompleteReceiver;
import com.telteno.common.Utility;
import com.telteno.core.feature.Feature;
import com.telteno.core.feature.antitheft.IWipeFeature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ufo.IScanManager;
import com.telteno.ufo.UltralightService;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WipeCommand extends ATCommand {
    private final String logTag = "WipeCommand";
    
    Context context;
    /**
     * Non-null only between a bind in start and the unbind in canFinish, so it also serves as the
     * "service was bound" marker for applyUltralightSettings and canFinish.
     */
    private CountDownLatch serviceLatch;
    /*
     * Wipes the device.
     */
    public WipeCommand(MobileSecurityApplication application, ATCommandRequest cmd) {
        super(cmd);
        context = application;
    }

    @Override
    protected void start() {
        // If anti-virus is not allowed, no bind happens and serviceLatch stays null, so the scan
        // settings step and the unbind are both skipped.
        if (Feature.Offering.fromSubscription().allows(context, Feature.ANTI_VIRUS)) {
            serviceLatch = new CountDownLatch(1);
            context.bindService(new Intent(context, UltralightService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        checkLocked();
    }

    /**
     * Execute Wipe command
     */
    @Override
    protected final void execute() {      
        // A non-empty request body gets a response with a null message; an empty or null body gets
        // the localized "wiping finished" text.
        if (request.body != null && request.body.length() > 0) {
            request.sendResponse(null, Calendar.getInstance().getTimeInMillis(), this);
        } else {          
            String message = buildMessage(R.string.wiping_finished);
            request.sendResponse(message, Calendar.getInstance().getTimeInMillis(), this);            
        }   
    } 
    
    /**
     * Wipes the device and unbinds the scan service.
     *
     * @return true;
     */
    @Override
    protected boolean canFinish(boolean complete) {
        // Wipes first, then unbinds if the service was bound. Always reports that
        // the command can finish.
        wipeDevice();
        

        // Unbinding only when a bind was requested avoids unbinding a connection that was never
        // bound. Clearing the latch makes a second call skip this block.
        if (serviceLatch != null) {
            context.unbindService(serviceConnection);
            scanManager = null;
            serviceLatch = null;
        }

        return true;
    }
    
    private IScanManager scanManager = null;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName of, IBinder service) {
            synchronized (this) {
                // Counting down here releases the wait in applyUltralightSettings as soon as the
                // stub is available.
                scanManager = IScanManager.Stub.asInterface(service);
                serviceLatch.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            scanManager = null;
        }
    };
    
    /**
     * Performs the actual wiping.
     */
    final void wipeDevice() {
        AntiTheft antiTheft = AntiTheft.getInstance();        
        IWipeFeature wipeFeature = antiTheft.getWipeFeature();
        
        // The flag stays true for the whole wipe, so a call made while it is set does nothing. It
        // is reset to false only after DeviceWiper returns.
        if (!wipeFeature.isWipeEnabled()) {
            wipeFeature.setWipeEnabled(true);
            ApplicationSettings appSettings = ApplicationSettings.getInstance();
            // Scans on storage mount, on installation and on completed downloads are turned off
            // before the wipe begins.
            appSettings.setVirusScanUponStorageMounted(false);
            appSettings.setVirusScanUponInstallation(false);
            Utility.setComponentEnabled(context, new ComponentName(context, OnDownloadCompleteReceiver.class), false);
            applyUltralightSettings();
            DeviceWiper wiper = new DeviceWiper(context);
            wiper.wipeDevice();
            wipeFeature.setWipeEnabled(false);
        }
    }

    private void applyUltralightSettings() {
        if (serviceLatch != null) {
            try {
                // Waits at most 5 seconds. On a timeout or an interrupt the code carries on, and
                // if the service has not connected, scanManager is still null and the settings
                // below are skipped.
                serviceLatch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }

            try {
                if (scanManager != null) {
                    scanManager.setPathEnabled("ULSETT_a1", false);
                    scanManager.setPathEnabled("ULSETT_a2", false);
                    // Long.MAX_VALUE is the largest interval a long allows. Any RemoteException
                    // from these calls abandons the remaining settings but not the wipe.
                    scanManager.setScanInterval(Long.MAX_VALUE);
                }
            } catch (RemoteException e) {
            }
        }
    }
}
