package com.telteno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telteno.core.feature.Feature;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.Screens;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A device boot with a stored licence: the program's start brings up the enabled features and
 * BOOT_COMPLETED reaches OnBootReceiver, which posts the virus protection notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootCompletedReachesTheBootReceiverWithTheFeaturesStarted() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        LicenceSeed.store(app, ServiceState.Valid, LicenceSeed.inDays(300));
        Screens.settle();

        // the process start at boot, now with the stored licence
        app.onCreate();
        Screens.settle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, OnBootReceiver.class)));
        assertTrue(Feature.ANTI_VIRUS.isActive(app));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screens.settle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Virus protection: tap to see any harmful items it found", shadowOf(shadowOf(notifications).getNotification(-5)).getContentText().toString());
    }
}
