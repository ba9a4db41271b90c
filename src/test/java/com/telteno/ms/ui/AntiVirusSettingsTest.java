package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.TextView;

import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ufo.IScanManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 5 of the antivirus: the settings screen's switches change what the scan service does:
 * boot scan leaves the install and card scans on; the antivirus off, on again from the settings
 * screen, and off and on again from its page.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiVirusSettingsTest {

    private static String protectionStatus(MainActivity main) throws Exception {
        Screens.settle();
        return ((TextView) main.findViewById(R.id.protectionStatusText)).getText().toString();
    }

    @Test
    public void switchesReachTheScanService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = AntiVirusTestSupport.startLicensed(app, AntiVirusTestSupport.provideScanService(app));
        main.pageNavigator.navigateTo(PageType.ANTI_VIRUS, null);
        AntiVirusTestSupport.awaitPage(main, AntiVirusFragmentIdle.class);
        IScanManager manager = RuntimeEngine.getInstance().avFeature.getScanManager();

        AntiVirusSettingsActivity screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup().get();
        screen.findViewById(R.id.boot_scan_item).performClick();
        Screens.settle();
        assertEquals(true, manager.isPathExcluded("ULSETT_a11"));
        assertEquals(true, manager.isPathExcluded("ULSETT_a1"));
        assertEquals(true, manager.isPathExcluded("ULSETT_a2"));

        // antivirus off, confirmed in its dialog: no install or card scans, the page shows it off
        screen.findViewById(R.id.virus_protector_item).performClick();
        Screens.settle();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(question).getMessage().toString().endsWith("??"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertEquals(false, manager.isPathExcluded("ULSETT_a1"));
        assertEquals(false, manager.isPathExcluded("ULSETT_a2"));
        assertEquals(app.getString(R.string.anti_virus_idle_protection_status_disabled), protectionStatus(main));

        // on again from the settings screen, then off as before
        screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup().get();
        screen.findViewById(R.id.virus_protector_item).performClick();
        Screens.settle();
        assertEquals(true, manager.isPathExcluded("ULSETT_a1"));
        assertEquals(true, manager.isPathExcluded("ULSETT_a2"));
        assertEquals(app.getString(R.string.anti_virus_idle_protection_status_on), protectionStatus(main));
        screen.findViewById(R.id.virus_protector_item).performClick();
        Screens.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertEquals(false, manager.isPathExcluded("ULSETT_a1"));

        // and on again from the page's enable button
        main.findViewById(R.id.enableFeatureButton).performClick();
        Screens.settle();
        assertEquals(true, manager.isPathExcluded("ULSETT_a1"));
        assertEquals(true, manager.isPathExcluded("ULSETT_a2"));
        assertEquals(app.getString(R.string.anti_virus_idle_protection_status_on), protectionStatus(main));
    }
}
