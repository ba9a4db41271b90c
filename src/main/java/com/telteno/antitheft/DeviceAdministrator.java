package com.telteno.antitheft;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Iterator;
import java.util.List;

/**
 * Separate class for low-level device management.
 */
public class DeviceAdministrator {

    /**
     * Eager singleton; MobileSecurityApplication.getInstance() must already be usable when this
     * class first loads.
     */
    private final static DeviceAdministrator instance = new DeviceAdministrator();
    
    private final MobileSecurityApplication application;
    public final ComponentName adminComponent;
    public final DevicePolicyManager policyManager;
    
    
    public static DeviceAdministrator getInstance() {
        return instance;
    }
    
    private DeviceAdministrator() {
        application = MobileSecurityApplication.getInstance();
        adminComponent = new ComponentName( application, OnDeviceAdminActionReceiver.class );
        policyManager = (DevicePolicyManager) application.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Build Intent for adding (activating) Device Administrators. 
     * 
     * @src		Source activity, used for sending the query broadcast.
     * @msg 	Explanation text to show to user (can be null)
     * @tracking Set to "true" to broadcast a device admin query first.
     * @return Intent to be executed with startActivityForResult()
     */
    public final Intent buildAddAdminIntent(final String msg, final boolean tracking, final Activity src) {
        // The query broadcast goes out before the intent is built, even if the caller never starts
        // the activity.
        if (tracking)
            src.sendBroadcast(new Intent("telteno.CustomBroadcastIntent.device_admin_query"));
        
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, this.adminComponent);       
            
        if (msg != null)
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, msg);
            
        // Keeps the system admin screen out of the back stack and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        
        return intent;
    }
    
    
    /**
     * Request activation of this device administrator.
     * 
     * @src	  		Activity that originates the request (for receiving the onActivityResult() callback)
     * @code  		Request code for the activity result (to be passed to startActivityForResult()).
     * @feature Broadcasts a device admin query before the request if true.
     * @reason 	Selects the explanation text shown for this attempt
     */
    public final void requestAdminActivation(final Activity src, final int code, boolean feature, int reason) {
        // Does nothing when the admin is already active and valid, so no result for code arrives
        // in that case.
        if (!isAdminActiveAndValid()) {
            // Reason 0 selects the after-update text; any other value selects the required-to-use
            // text.
            String msg = (reason == 0 ? 
                    src.getString(R.string.AT_DEVICE_ADMIN_REQUIRED_AFTER_UPDATE, 
                            src.getString(R.string.COMMON_APPLICATION_NAME)) :
                src.getString(R.string.AT_DEVICE_ADMIN_REQUIRED_TO_USE, 
                            src.getString(R.string.COMMON_APPLICATION_NAME)));  
            
            final Intent intent = buildAddAdminIntent(msg, feature, src);
            src.startActivityForResult(intent, code);
        }
    }
    
    
    /**
     * Check if Device Administrators is currently enabled/active or not, and also valid.
     *
     * @return true if active/enabled, false if not active
     */
    public final boolean isAdminActiveAndValid() { 
        
        // An admin reported active but missing from getActiveAdmins(), or with a null list, is
        // removed and counted as inactive; a SecurityException from removal is ignored.
        if (policyManager.isAdminActive( this.adminComponent )) {
            /* Get list of admins */
            List<ComponentName> admins = policyManager.getActiveAdmins();
            if (admins == null) {            
                try { policyManager.removeActiveAdmin(this.adminComponent); } catch (SecurityException e) {}
                return false;
            }
            
            /* Inspect our component */            
            Iterator<ComponentName> iter = admins.iterator();
            while (iter.hasNext()) {
                ComponentName c = iter.next();
                if (c.equals( this.adminComponent )) {
                    return true;
                }
            }
            
            try { policyManager.removeActiveAdmin(this.adminComponent); } catch (SecurityException e) {}
        } 
        
        return false;
    }
    
    
    /**
     * Request immediate device locking.
     * 
     * @return true if locking succeeded, false if failed
     */
    public final boolean lockDevice() {        
        // Locks only when the lock feature reports a sufficient password; otherwise returns false
        // without touching the device.
        if (AntiTheft.getInstance().getLockFeature().isPasswordSufficient()) {
            policyManager.lockNow();
                    
            // Blocks the calling thread 200 ms after lockNow; an interrupt ends the wait early and
            // still returns true.
            try { Thread.sleep(200); } catch (InterruptedException e) {}            
            return true;
        }   
        return false;
    }
    
    
    /**
     * Test if the current password is sufficient for locking.
     *
     * @return If password is sufficient to lock
     */
    public final boolean checkPasswordSufficient() {
        // Temporarily switches quality to PASSWORD_QUALITY_SOMETHING to test the active password
        // against it, then puts the earlier quality back.
        int currentPasswordQuality = policyManager.getPasswordQuality(this.adminComponent);
        boolean ret = false;        
        
        if (currentPasswordQuality != DevicePolicyManager.PASSWORD_QUALITY_SOMETHING)
            policyManager.setPasswordQuality(this.adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        
        ret = policyManager.isActivePasswordSufficient();
        
        if (currentPasswordQuality != DevicePolicyManager.PASSWORD_QUALITY_SOMETHING)
            policyManager.setPasswordQuality(this.adminComponent, currentPasswordQuality);
    
        return ret;
    }
}
