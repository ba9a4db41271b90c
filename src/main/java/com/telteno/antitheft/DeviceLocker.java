/*
 * Locks the device through the device admin while making the lock take effect at once. armLock
 * checks that the admin is active, lowers the admin maximum time to lock and the "inactivity_time"
 * system setting, and remembers their old values. It then posts lockCheckTask on the main looper
 * and enables the keyguard-gone receiver. lockCheckTask polls every 20 ms until both values read
 * as lowered, locks through DeviceAdministrator.lockDevice, broadcasts completion locally and
 * restores the saved values. checkPending blocks re-arming while a check is outstanding,
 * clearLockState resets the flag and disables the receiver, and scheduleLock arms after 4 seconds.
 */
package com.telteno.antitheft;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.telteno.antitheft.receiver.OnKeyguardGoneReceiver;
import com.telteno.common.Utility;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Separate class for handling the lock process
 */
public class DeviceLocker {

    private final static DeviceLocker instance = new DeviceLocker();
    
    /**
     * Set only by lockCheckTask from lockDevice's result and cleared by clearLockState; while it
     * is true armLock returns without changing anything.
     */
    private volatile boolean locked;
    
    private final String timeoutSettingKey = "inactivity_time";
    /**
     * Previous value of the inactivity setting; null when the setting was absent, already "0", or
     * could not be read or written, and restored later only when non-empty.
     */
    private String savedTimeout;
    private final String disabledValue = "0";
    
    /**
     * Previous admin maximum time to lock; null when it was already 1 or 0, so nothing was
     * changed, or when reading it failed.
     */
    private Long savedMaxTime;
    
    /**
     * True from the moment armLock posts lockCheckTask until that task stops retrying; read and
     * written only while holding this object's monitor.
     */
    private boolean checkPending;
    
    /**
     * retryDelay is in milliseconds for postDelayed; disabledTime is the lowered maximum time to
     * lock, also in milliseconds as setMaximumTimeToLock takes.
     */
    private final int retryDelay = 20; 
    private final int disabledTime = 1;
    
    
    private final MobileSecurityApplication application;
    private final Handler handler;
    
    public static DeviceLocker getInstance() {
        return instance;
    }
    
    private DeviceLocker() {
        application = MobileSecurityApplication.getInstance();
        // Bound to the main looper, so both runnables run on the main thread whichever thread
        // calls armLock or scheduleLock.
        handler = new Handler(Looper.getMainLooper());
    }
    
    public final synchronized boolean isLocked() {
        return locked;
    }
    
    public final synchronized void clearLockState() {
        
        locked = false;
        
        MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        // Disables the receiver again; only the next successful armLock re-enables it.
        Utility.setComponentEnabled(app, new ComponentName( app, OnKeyguardGoneReceiver.class), false);
    }

    
    public final synchronized void armLock() {
        
        // Nothing to do if already locked or a checker is still waiting on the lowered settings
        if (checkPending) return;
        // The saved values are cleared only after the checkPending test, so a check still waiting
        // keeps the values it must restore.
        savedMaxTime = null;
        savedTimeout = null;
        if (locked) return;
        
        DeviceAdministrator da = DeviceAdministrator.getInstance();
        
        if (!da.isAdminActiveAndValid()) 
            return;
        
    
        // Inspect settings and set them down to the minimal delay only if they have some other value
        try {  
            long time = da.policyManager.getMaximumTimeToLock( da.adminComponent );   
            // Example: a stored 30000 is saved and replaced with 1; a stored 1 or 0 is left alone
            // and nothing is saved, so nothing is restored afterwards.
            if (time != disabledTime && time != 0) {
                savedMaxTime = time;
                da.policyManager.setMaximumTimeToLock( da.adminComponent, disabledTime );
            }
        } catch (SecurityException e) {}
     
        AntiTheft antitheft = AntiTheft.getInstance();
    
        savedTimeout = null;
        try {
            savedTimeout = Settings.System.getString(
                    antitheft.contentResolver, timeoutSettingKey);
        
            // A setting that already reads "0" is treated as lowered: nothing is saved and nothing
            // is written.
            if (savedTimeout != null && savedTimeout.equals(disabledValue)) {
                savedTimeout = null;
            }
            
            if (savedTimeout != null)
                Settings.System.putString(
                    antitheft.contentResolver, timeoutSettingKey, disabledValue);      
        } catch (Exception e) {
            savedTimeout = null;
        }     
     
        // Start lock status checker to catch lock status
        handler.removeCallbacks(lockCheckTask);
        handler.post(lockCheckTask);
        // Setting the flag after posting is enough, because the task synchronizes on this object
        // and cannot run until this method returns.
        checkPending = true;
        
        // Enable listener for keyguard going away
        MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        Utility.setComponentEnabled(app, new ComponentName(app, OnKeyguardGoneReceiver.class), true);
    }
    
    
    /**
     * Earlier pending lockTask posts are not removed, so two calls arm twice; the second returns
     * early while checkPending or locked is set.
     */
    public final synchronized void scheduleLock() {
        
        // Arm the lock after a 4 second delay
        handler.postDelayed(lockTask, 4000L);
    }
    
    
    private final Runnable lockCheckTask = new Runnable() {

        @Override
        public void run() {

            synchronized (DeviceLocker.this) {
                
                AntiTheft antitheft = AntiTheft.getInstance();
                DeviceAdministrator da = DeviceAdministrator.getInstance();
    
                try {
                    String screenlockTime = Settings.System.getString(
                            antitheft.contentResolver, timeoutSettingKey); 
                
                    // Keep waiting while the max time is not yet 1, or while a timeout was saved
                    // and the setting does not yet read "0"; a max time of 0 ends the wait at
                    // once. Example: max time 1 and setting "30000" with a saved timeout means
                    // retry in 20 ms.
                    if ((da.policyManager.getMaximumTimeToLock( da.adminComponent ) != disabledTime  ||
                                (savedTimeout != null && screenlockTime != null && screenlockTime.equals(disabledValue) == false)) && 
                                    da.policyManager.getMaximumTimeToLock(da.adminComponent) != 0L) {
                        handler.postDelayed(this, retryDelay);
                        return;
                    }
                } catch (SecurityException e) {}
                
                // Cleared before locking, so armLock can run again after this pass even if
                // lockDevice throws.
                checkPending = false;
                try {
                    // lockDevice returns false without locking when the password is not
                    // sufficient; the completion broadcast is then still sent, and it is skipped
                    // only when a SecurityException is thrown.
                    locked = da.lockDevice();     
                    
                    LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(
                            "telteno.CustomBroadcastIntent.device_locking_complete"));
                } catch (SecurityException e) {}
                
                // Resets settings back
                if (savedTimeout != null && savedTimeout.length() > 0) {
                    try {
                        String timeout = savedTimeout;
                        Settings.System.putString(antitheft.contentResolver, 
                                                                    timeoutSettingKey, timeout);
                    } catch (Exception e) {}
                    savedTimeout = null;
                }

                // savedMaxTime is not cleared here; the next armLock call resets it.
                if (savedMaxTime != null) {
                    try {
                        long maxTime = savedMaxTime;
                        da.policyManager.setMaximumTimeToLock( da.adminComponent, maxTime );
                    } catch (SecurityException e) {}
                }
            }
        }
    };
    
    
    private final Runnable lockTask = new Runnable() {
    
        @Override
        public void run() {
            armLock();
        }
    };
}
