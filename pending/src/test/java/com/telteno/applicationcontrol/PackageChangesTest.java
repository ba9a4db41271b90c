package com.telteno.applicationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.telteno.core.RuntimeEngine;
import com.telteno.ms.Screens;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageChangesTest {

    /** The broadcast reaches the receiver, which hands the package to the service. */
    private static void deliver(Application app, String action, String packageName, boolean listedAfter) throws Exception {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        Screens.settle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ApplicationControlService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ApplicationControlService.class, started).create().startCommand(0, 1);
        ApplicationControl appControl = RuntimeEngine.getInstance().getApplicationControl();
        for (int i = 0; i < 100 && appControl.isBlocked(packageName) == listedAfter; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void installedAndRemovedPackagesUpdateTheApplicationList() throws Exception {
        Application app = PcSeed.enable();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        ApplicationControl appControl = RuntimeEngine.getInstance().getApplicationControl();
        assertTrue(appControl.isBlocked("com.example.chat"));

        PcSeed.install(app, "com.example.chat");
        deliver(app, Intent.ACTION_PACKAGE_ADDED, "com.example.chat", true);
        assertFalse(appControl.isBlocked("com.example.chat"));
        assertEquals(IApplicationControl.AccessMode.AllowAlways, appControl.getAccessMode("com.example.chat"));

        deliver(app, Intent.ACTION_PACKAGE_REMOVED, "com.example.chat", false);
        assertTrue(appControl.isBlocked("com.example.chat"));
    }
}
