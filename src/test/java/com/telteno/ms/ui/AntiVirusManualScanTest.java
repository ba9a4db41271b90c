package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.standin.ScanCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 1 of the antivirus: a manual scan from the antivirus page runs through the scan service over
 * the installed packages and files, and ends on the finished screen or the infections screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AntiVirusManualScanTest {

    @Test
    public void scanEndsFinishedWhenCleanAndOnInfectionsWithAKnownBadPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScanCloudServer cloud = new ScanCloudServer().start();
        try {
            AntiVirusTestSupport.install(app, "com.example.good", "good.apk");
            MainActivity main = AntiVirusTestSupport.startLicensed(app, AntiVirusTestSupport.provideScanService(app));
            main.pageNavigator.navigateTo(PageType.ANTI_VIRUS, null);
            AntiVirusTestSupport.awaitPage(main, AntiVirusFragmentIdle.class);
            Screens.save(main, "antivirus-idle");

            main.findViewById(R.id.settingsButton).performClick();
            AntiVirusTestSupport.awaitPage(main, AntiVirusFragmentFinished.class);
            Screens.save(main, "antivirus-finished");
            assertEquals(true, cloud.requests.contains("icap d2c82826bbf37860d10f9fdce4d976737a206347"));
            // the way back reads a label
            assertFalse(((TextView) main.findViewById(R.id.fv_action_primary)).getText().toString().isEmpty());

            AntiVirusTestSupport.install(app, "com.example.bad", "bad.apk");
            main.findViewById(R.id.fv_action_primary).performClick();
            AntiVirusTestSupport.awaitPage(main, AntiVirusFragmentIdle.class);
            main.findViewById(R.id.settingsButton).performClick();
            AntiVirusTestSupport.awaitPage(main, AntiVirusFragmentInfections.class);
            Screens.save(main, "antivirus-infections");
            assertEquals(app.getString(R.string.order_antivirus_infections_found_x, 1),
                    ((TextView) main.findViewById(R.id.fv_counter_center)).getText().toString());
        } finally {
            cloud.stop();
        }
    }
}
