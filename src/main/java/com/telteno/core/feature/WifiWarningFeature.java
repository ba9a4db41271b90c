/*
 * Keeps the Wi-Fi warning receiver switched on or off to match the SHOW_WIFI_WARN_NOTIFICATION
 * setting. A settings change posts a delayed message on the main looper, and handling that message
 * reads the setting and calls setWarningEnabled. That call toggles WifiStateChangeReceiver and
 * records, in a static counter shared by every instance, how many Wi-Fi networks were configured
 * at that moment.
 */
package com.telteno.core.feature;

import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.common.Utility;
import com.telteno.core.WifiStateChangeReceiver;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettingsNotifier;

public class WifiWarningFeature implements Handler.Callback, ApplicationSettingsNotifier.OnSettingsChangedListener
{
    /**
     * Zero while the warning is off; when it is switched on, it holds the snapshot of the
     * configured network count.
     */
    private static volatile int configuredNetworkCount = 0;
    private final Handler handler;
    
    public WifiWarningFeature() {
        ApplicationSettingsNotifier.getInstance().addListener(this);
        // Messages are handled on the main thread, whatever thread raised the settings change.
        this.handler = new Handler(Looper.getMainLooper(), this);
    }
    
    public static void setWarningEnabled(final boolean b) {
        final Context instance = MobileSecurityApplication.getInstance();
        if (b) {
            final WifiManager wifiManager = (WifiManager)instance.getSystemService(Context.WIFI_SERVICE);
            // When the manager or its list is null, the count keeps its previous value but the
            // receiver is still enabled below.
            if (wifiManager != null && wifiManager.getConfiguredNetworks() != null) {
                WifiWarningFeature.configuredNetworkCount = wifiManager.getConfiguredNetworks().size();
            }
        }
        else {
            // Disabling clears the snapshot, so a later enable starts from a fresh count.
            WifiWarningFeature.configuredNetworkCount = 0;
        }
        Utility.setComponentEnabled(instance, new ComponentName(instance, WifiStateChangeReceiver.class), b);
    }
    
    public static synchronized void setConfiguredNetworkCount(final int configuredNetworkCount) {
        WifiWarningFeature.configuredNetworkCount = configuredNetworkCount;
    }
    
    public static int getConfiguredNetworkCount() {
        return WifiWarningFeature.configuredNetworkCount;
    }
    
    @Override
    public final void onSettingChanged(final ApplicationSettings.Key key) {
        if (ApplicationSettings.Key.SHOW_WIFI_WARN_NOTIFICATION == key) {
            // Removing any pending message before reposting debounces changes: a burst of toggles
            // within 4000 ms leads to one apply, 4000 ms after the last change.
            this.handler.removeMessages(1);
            this.handler.sendEmptyMessageDelayed(1, 4000L);
        }
    }
    
    @Override
    public boolean handleMessage(final Message message) {
        switch (message.what) {
            default: {
                // Returning false lets the Handler fall back to its own handleMessage for codes
                // other than 1.
                return false;
            }
            case 1: {
                // Reads the setting at delivery time, so the final value after the debounce wins.
                setWarningEnabled(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.SHOW_WIFI_WARN_NOTIFICATION));
                return true;
            }
        }
    }
}
