/*
 * Lists the scan triggers, each with its own enabled flag. A caller sets the flag with setEnabled
 * and then applies it with runScan. The boot, SD card and install triggers pass the flag to the
 * scan manager under their own path key, and the download trigger turns the download-complete
 * receiver component on or off. The scheduled trigger ignores runScan and acts through reschedule
 * instead, which sets or cancels the scan alarm.
 */
package com.telteno.antivirus;

import android.content.ComponentName;
import android.os.RemoteException;

import com.telteno.antivirus.receiver.OnDownloadCompleteReceiver;
import com.telteno.common.Utility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ufo.IScanManager;

/*
 * Feature to support all scan triggers
 */
public enum ScannerFeature
{
    // When on device boot
    BOOT_SCAN
    {
        @Override
        final void runScan(IScanManager iHandler) throws RemoteException
        {
            // With no scan manager, nothing is applied and the flag only takes effect on a later
            // call.
            if (iHandler != null)
                iHandler.setPathEnabled("ULSETT_a11", enabled);
        }
    },
    
    // When SD card mounted
    SD_CARD_SCAN
    {
        @Override
        final void runScan(IScanManager iHandler) throws RemoteException
        {
            if (iHandler != null)
                iHandler.setPathEnabled("ULSETT_a2", enabled);
        }
    },
    
    // While installing an app
    ON_INSTALL_SCAN
    {
        @Override
        final void runScan(IScanManager iHandler) throws RemoteException
        {
            if (iHandler != null)
                iHandler.setPathEnabled("ULSETT_a1", enabled);
        }
    },
    
    // On Download complete
    DOWNLOAD_SCAN
    {
        @Override
        final void runScan(IScanManager iHandler)
        {
            MobileSecurityApplication context = MobileSecurityApplication.getInstance();
            // Needs no scan manager; enabling or disabling the receiver decides whether
            // download-complete broadcasts reach it.
            Utility.setComponentEnabled(context, new ComponentName(context,
                    OnDownloadCompleteReceiver.class), enabled);
        }
    },
    
    // According to the schedule
    SCHEDULED_SCAN
    {
        @Override
        final void runScan(IScanManager iHandler)
        {
            // Ignore
        }

        @Override
        public final void reschedule()
        {
            // When disabled, buildScanIntent is called only for its side effect of cancelling any
            // pending scan alarm.
            if (enabled)
                ScanScheduler.scheduleNextScan();
            else
                ScanScheduler.buildScanIntent();
        }
    };
    
    /**
     * Each enum constant keeps its own flag, which is false until setEnabled is called.
     */
    protected boolean enabled;
    
    final void setEnabled(boolean toggle)
    {
        this.enabled = toggle;
    }
    
    // Applies the enabled state of this trigger
    abstract void runScan(IScanManager iHandler) throws RemoteException;

    // Updates scheduling where the trigger needs it
    public void reschedule()
    {
    }
}
