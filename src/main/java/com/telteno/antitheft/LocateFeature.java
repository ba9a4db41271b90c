/*
 * Passes remote locate requests to RemoteATService as a LOCATE intent carrying the reply address
 * and command id, and reports whether GPS or network location is turned on.
 */
package com.telteno.antitheft;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.telteno.core.feature.antitheft.ILocateFeature;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;

public class LocateFeature implements ILocateFeature {

    private final MobileSecurityApplication application;
    
    public LocateFeature(MobileSecurityApplication application) {
        this.application = application;
    }
    
    @Override
    public final void locate(String replyAddress, String cmdId) {
        final Intent intent = new Intent(this.application, RemoteATService.class);
        intent.setAction("com.telteno.ms.remote.at.LOCATE");
        intent.putExtra("extra.at.reply.addr", replyAddress);   
        intent.putExtra("extra.at.admin.id", cmdId);
    
        application.startService(intent);
    }
    
    public final boolean isLocationEnabled() {
        final LocationManager lm = (LocationManager) this.application.getSystemService(Context.LOCATION_SERVICE);
    
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
    
        // Each provider query has its own try block, so an exception counts only that provider as
        // off; the result is true when either provider is on.
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
           networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}
    
        return (gpsEnabled || networkEnabled);
    }
}
