package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;

import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ufo.IScanManager;
import com.telteno.ufo.UltralightService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 5 of the antivirus: the settings screen's switches change what the scan service does:
 * boot scan, and with the antivirus off and on again the install and card scans.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiVirusSettingsTest {

    private static int installStart(Application app, UltralightService service) {
        Intent start = new Intent(app, UltralightService.class);
        start.putExtra("extra_data_starttype", 2);
        start.putExtra("extra_data_pkgname", "com.example.good");
        return service.onStartCommand(start, 0, 1);
    }

    @Test
    public void switchesReachTheScanService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UltralightService service = AntiVirusTestSupport.provideScanService(app);
        AntiVirusTestSupport.startLicensed(app, service);
        AntiVirusTestSupport.install(app, "com.example.good", "good.apk");
        IScanManager manager = RuntimeEngine.getInstance().avFeature.getScanManager();
        assertEquals(true, manager.isPathExcluded("ULSETT_a1"));
        assertEquals(true, manager.isPathExcluded("ULSETT_a2"));

        AntiVirusSettingsActivity screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup().get();
        ApplicationSettings settings = ApplicationSettings.getInstance();
        for (int i = 0; i < 2; i++) {
            boolean before = settings.getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED);
            screen.findViewById(R.id.boot_scan_item).performClick();
            Screens.settle();
            assertEquals(!before, settings.getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED));
            assertEquals(!before, manager.isPathExcluded("ULSETT_a11"));
        }

        // antivirus off (confirmed in its dialog): no install or card scans
        screen.findViewById(R.id.virus_protector_item).performClick();
        Screens.settle();
        screen.onDialogClosed(2, "anti.virus.disabling");
        Screens.settle();
        assertEquals(false, Feature.ANTI_VIRUS.isActive(app));
        assertEquals(false, manager.isPathExcluded("ULSETT_a1"));
        assertEquals(false, manager.isPathExcluded("ULSETT_a2"));
        assertEquals(Service.START_NOT_STICKY, installStart(app, service));

        // and on again, as the antivirus page's enable button does
        RuntimeEngine.getInstance().postFeatureChange(Feature.ANTI_VIRUS.ordinal(), true);
        Screens.settle();
        assertEquals(true, manager.isPathExcluded("ULSETT_a1"));
        assertEquals(true, manager.isPathExcluded("ULSETT_a2"));
        assertEquals(Service.START_STICKY, installStart(app, service));
    }
}
