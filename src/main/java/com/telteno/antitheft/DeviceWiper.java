/*
 * Wipes the device in four steps, each in its own try block so that a failure in one never stops
 * the next. If Wi-Fi is on, it disconnects, turns Wi-Fi off and forgets the configured networks.
 * It then writes airplane mode on and broadcasts the change, formats the storage volumes through
 * FormatCard, and finally asks the device admin to wipe data.
 */
package com.telteno.antitheft;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.List;

public class DeviceWiper {
    
    private final Context context;
    
    public DeviceWiper(Context context) {
        super();
        this.context = context;
    }

    
    public final void wipeDevice() {     
        try {
            final WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);            
            
            // Networks are forgotten only when Wi-Fi was on at the start; getConfiguredNetworks
            // can return null, which skips the loop.
            if (wm.isWifiEnabled()) {
                 wm.disconnect();
                 wm.setWifiEnabled( false );
                 
                 final List<WifiConfiguration> wl = wm.getConfiguredNetworks();
                 if (wl != null) {
                     for (WifiConfiguration wc : wl) {
                         wm.disableNetwork(wc.networkId);
                         wm.removeNetwork(wc.networkId);
                     }
                 }
            }
        } catch (Exception e) {}
        
        try {
            AntiTheft antitheft = AntiTheft.getInstance();
            
            Settings.System.putString(antitheft.contentResolver, Settings.System.AIRPLANE_MODE_ON,"1"); 
            
            Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
            intent.putExtra("state",true);
            antitheft.application.sendBroadcast(intent);
        } catch (Exception e) {}
        
        try {
            // formatCards waits for every volume's format thread, so wipeData below starts only
            // after formatting ends.
            FormatCard.formatCards(this.context);
        } catch (Exception e) {}
        
        try {        
            DeviceAdministrator da = DeviceAdministrator.getInstance();
            // Flags 0 requests the data wipe with no extra wipe options.
            da.policyManager.wipeData(0);
        } catch (Exception e) {}
    }
}
