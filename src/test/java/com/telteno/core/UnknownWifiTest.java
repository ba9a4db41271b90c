package com.telteno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.telteno.ms.LicenceSeed;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.UnknownWifiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnknownWifiTest {

    private static void addOpenNetwork(WifiManager wifi, String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifi.addNetwork(config);
    }

    @Test
    public void newNetworkRaisesTheWarningUnlessTheCompanionAppIsInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        addOpenNetwork(wifi, "home");
        // the engine, as the program starts it once a licence is stored, records the networks known then
        LicenceSeed.store(app, ServiceState.Valid, LicenceSeed.inDays(300));
        shadowOf(Looper.getMainLooper()).idle();
        RuntimeEngine.getInstance().start(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent("android.net.wifi.CONFIGURED_NETWORKS_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        addOpenNetwork(wifi, "cafe");
        app.sendBroadcast(new Intent("android.net.wifi.CONFIGURED_NETWORKS_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnknownWifiActivity.class.getName(), started.getComponent().getClassName());

        // the warning's OK opens the companion app's store listing, with the warning's tracking
        UnknownWifiActivity warning = Robolectric.buildActivity(UnknownWifiActivity.class, started).setup().postResume().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) warning.getSupportFragmentManager().findFragmentByTag("wifi.dialog");
        dialog.getView().findViewById(com.telteno.ms.R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent listing = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        assertEquals("market://details?id=com.telteno.wifi&utm_source=android_fsms_wifi_warning&utm_campaign="
                + app.getPackageName() + "&utm_medium=fsms_app", listing.getDataString());

        // the same count again is no new network
        app.sendBroadcast(new Intent("android.net.wifi.CONFIGURED_NETWORKS_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        PackageInfo companion = new PackageInfo();
        companion.packageName = app.getString(com.telteno.ms.R.string.m_packagePrefix) + ".vpn";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        shadowOf(app.getPackageManager()).installPackage(companion);
        addOpenNetwork(wifi, "airport");
        app.sendBroadcast(new Intent("android.net.wifi.CONFIGURED_NETWORKS_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
