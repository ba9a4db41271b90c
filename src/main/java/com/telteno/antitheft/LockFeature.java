/*
 * Sends remote lock requests to RemoteATService as a LOCK intent carrying the reply address,
 * command id and key. It also tracks whether the current screen password passes the device admin's
 * check. refreshState re-evaluates that check into passwordSufficient and calls the registered
 * listeners when the value changes. setLockPassword sets a new screen password only when no
 * sufficient one exists. The listener methods, isPasswordSufficient and refreshState synchronize
 * on this object, so listeners run while its monitor is held.
 */
package com.telteno.antitheft;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import com.telteno.core.feature.antitheft.ILockFeature;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.BaseFullScreenActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class LockFeature implements ILockFeature {

    public interface ScreenLockChangeListener {
        void onScreenLockChanged(boolean isScreenLocked);
    }
    
    public final MobileSecurityApplication application;
    
    /**
     * setLockPassword keeps at most this many leading characters of the given password.
     */
    private final int maxPasswordLength = 16;
    /**
     * Cached result of the last refreshState or setLockPassword; isPasswordSufficient does not
     * read it but queries the policy manager each time.
     */
    private volatile boolean passwordSufficient = false; 
    private ArrayList<ScreenLockChangeListener> listeners = new ArrayList<ScreenLockChangeListener>();
    
    public LockFeature() {
        this.application = MobileSecurityApplication.getInstance();
    }
    
    
    @Override
    public final void lock(String replyAddress, String cmdId, String pwd) {
        final Intent intent = new Intent(this.application, RemoteATService.class);
        intent.setAction("com.telteno.ms.remote.at.LOCK");
        intent.putExtra("extra.at.reply.addr", replyAddress);
        intent.putExtra("extra.at.admin.id", cmdId);
         
        intent.putExtra("extra.at.lock.key", pwd);
        application.startService(intent);
    }

    
    /**
     * Live check: false when the admin is not active, otherwise the result of
     * checkPasswordSufficient, which briefly raises the required quality to test the current
     * password.
     */
    public final synchronized boolean isPasswordSufficient() {
        DeviceAdministrator da = DeviceAdministrator.getInstance();
        return da.isAdminActiveAndValid() && da.checkPasswordSufficient();
    }
    
    
    public final synchronized void refreshState(boolean notifyListeners) {
        
        DeviceAdministrator da = DeviceAdministrator.getInstance();      
        // The old value is kept to detect a change; for example false turning true with
        // notifyListeners set calls each listener with true, while with it unset the new value is
        // stored silently.
        boolean ret = passwordSufficient;
    
        // Evaluate if the password is sufficient also
        if ( da.isAdminActiveAndValid() )          
            passwordSufficient = da.checkPasswordSufficient();
        else passwordSufficient = false;
        
        // Notify any listeners if we have state changes
        if (ret != passwordSufficient && notifyListeners) {
            notifyListeners();
        }
    }
    
    
    public final synchronized void addListener(ScreenLockChangeListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called at most once per
        // change.
        if (listeners.contains(listener) || listener == null)
            return;
        listeners.add(listener);
    }
    
    
    public final synchronized void removeListener(ScreenLockChangeListener listener) {
        listeners.remove(listener);
    }

    
    private synchronized void notifyListeners() {
        Iterator<ScreenLockChangeListener> i = listeners.iterator();
        while (i.hasNext())
            i.next().onScreenLockChanged(passwordSufficient);
    }

    
    // Launch the screen lock settings
    public static boolean openLockSettings(BaseFullScreenActivity app) {
        try {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            // Only a SecurityException is mapped to false; other failures to start the settings
            // screen propagate to the caller.
            intent.setClassName("com.android.settings", "com.android.settings.ChooseLockGeneric");
            app.startActivity(intent);
        } catch (SecurityException e) { 
            return false;
        }
        return true;
    }


    public final boolean setLockPassword(String password) {
    
        // No action if already sufficient password
        DeviceAdministrator da = DeviceAdministrator.getInstance();
        // Checks the device policy now and never replaces a password that is already sufficient.
        if (!da.isAdminActiveAndValid() || da.checkPasswordSufficient())
            return false;
    
        try {
            // Example: a 20-character password becomes its first 16 characters, and an empty one
            // returns false without touching the policy.
            final String copy = password.substring(0, Math.min(maxPasswordLength, password.length()));
            if (copy.length() == 0)
                return false;

            // Flush password policy first
            da.policyManager.setPasswordMinimumLength(da.adminComponent, 0);
            da.policyManager.setPasswordQuality(da.adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    
            // The cache takes resetPassword's result directly, without notifying listeners.
            passwordSufficient = da.policyManager.resetPassword(copy, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
        
            return passwordSufficient;
        } catch (SecurityException e) { 
            return false;
        }
    }
}
