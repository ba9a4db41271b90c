package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.standin.ScanCloudServer;
import com.telteno.ufo.SystemEventListener;
import com.telteno.ufo.UltralightService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Job 3 of the antivirus: PACKAGE_ADDED of a new package starts a package scan; a clean result
 * shows the safe-app toast, a bad one the infection notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiVirusInstallScanTest {

    private static TextView safeAppText(Application app) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(wm);
        for (View view : windows.getViews()) {
            View text = view.findViewById(R.id.fsms_safe_app_text);
            if (text != null) {
                return (TextView) text;
            }
        }
        return null;
    }

    private static void added(Application app, UltralightService service, String packageName) throws Exception {
        // the system hands the broadcast to the manifest receiver
        new SystemEventListener().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        Screens.settle();
        AntiVirusTestSupport.deliverStarts(app, service);
    }

    @Test
    public void cleanInstallShowsTheSafeAppToastAndABadOneTheInfectionNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScanCloudServer cloud = new ScanCloudServer().start();
        try {
            UltralightService service = AntiVirusTestSupport.provideScanService(app);
            AntiVirusTestSupport.startLicensed(app, service);
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            notifications.cancelAll();

            AntiVirusTestSupport.install(app, "com.example.good", "good.apk");
            added(app, service, "com.example.good");
            TextView toast = null;
            for (int i = 0; i < 300 && toast == null; i++) {
                Screens.settle();
                toast = safeAppText(app);
                Thread.sleep(50);
            }
            assertNotNull(toast);
            assertTrue(toast.getText().toString().endsWith("is safe to use"));
            assertEquals(true, cloud.requests.contains("icap d2c82826bbf37860d10f9fdce4d976737a206347"));

            AntiVirusTestSupport.install(app, "com.example.bad", "bad.apk");
            added(app, service, "com.example.bad");
            for (int i = 0; i < 300 && shadowOf(notifications).getNotification(-5) == null; i++) {
                Screens.settle();
                Thread.sleep(50);
            }
            assertNotNull(shadowOf(notifications).getNotification(-5));
        } finally {
            cloud.stop();
        }
    }
}
