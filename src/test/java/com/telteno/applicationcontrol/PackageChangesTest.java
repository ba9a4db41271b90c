package com.telteno.applicationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;

import com.telteno.core.RuntimeEngine;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageChangesTest {

    /**
     * The system's package broadcast reaches the manifest receiver, which hands the package to
     * ApplicationControlService.
     */
    private static void deliver(Application app, String action, String packageName) throws Exception {
        Intent broadcast = new Intent(action, Uri.parse("package:" + packageName));
        int delivered = 0;
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(broadcast)) {
            if (receiver instanceof OnPackagesModifiedReceiver) {
                receiver.onReceive(app, broadcast);
                delivered++;
            }
        }
        assertEquals(1, delivered);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!ApplicationControlService.class.getName().equals(started.getComponent().getClassName())
                || !action.equals(started.getAction()));
        // the work the service does on its worker thread
        Robolectric.buildService(ApplicationControlService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void installedAndRemovedPackagesUpdateTheApplicationList() throws Exception {
        Application app = PcSeed.enable();
        ApplicationControl appControl = RuntimeEngine.getInstance().getApplicationControl();
        assertTrue(appControl.isBlocked("com.example.chat"));

        PcSeed.install(app, "com.example.chat");
        deliver(app, Intent.ACTION_PACKAGE_ADDED, "com.example.chat");
        assertFalse(appControl.isBlocked("com.example.chat"));
        assertEquals(IApplicationControl.AccessMode.AllowAlways, appControl.getAccessMode("com.example.chat"));

        deliver(app, Intent.ACTION_PACKAGE_REMOVED, "com.example.chat");
        assertTrue(appControl.isBlocked("com.example.chat"));
    }
}
