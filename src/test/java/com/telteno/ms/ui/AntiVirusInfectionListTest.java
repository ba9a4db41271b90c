package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.antivirus.InfectedFile;
import com.telteno.antivirus.InfectionManager;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.standin.ScanCloudServer;
import com.telteno.ufo.SystemEventListener;
import com.telteno.ufo.UfoTestSupport;
import com.telteno.ufo.UltralightService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Job 2 of the antivirus: the infection list shows what the scan found; deleting one entry from its
 * details removes the infected file, "Delete all" starts the uninstall of the infected package;
 * list and counters follow.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiVirusInfectionListTest {

    private static void settleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Screens.settle();
            Thread.sleep(50);
        }
    }

    @Test
    public void deletingOneFromItsDetailsThenAllRemovesTheFileAndUninstallsThePackage() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ScanCloudServer cloud = new ScanCloudServer().start();
        try {
            AntiVirusTestSupport.install(app, "com.example.bad", "bad.apk");
            File download = UfoTestSupport.fixture("bad.apk", Environment.getExternalStorageDirectory());
            UltralightService service = AntiVirusTestSupport.provideScanService(app);
            MainActivity main = AntiVirusTestSupport.startLicensed(app, service);
            main.pageNavigator.navigateTo(PageType.ANTI_VIRUS, null);
            AntiVirusTestSupport.awaitPage(main, AntiVirusFragmentIdle.class);
            main.findViewById(R.id.settingsButton).performClick();
            AntiVirusTestSupport.awaitPage(main, AntiVirusFragmentInfections.class);
            final InfectionManager counters = RuntimeEngine.getInstance().infectionManager;
            settleUntil(() -> counters.infectedCount == 2);
            assertEquals(2, counters.infectedCount);

            // the infections screen opens the list
            main.findViewById(R.id.fv_action_secondary).performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            ActivityController<AntiVirusInfectionListActivity> controller =
                    Robolectric.buildActivity(AntiVirusInfectionListActivity.class, open).setup();
            final AntiVirusInfectionListActivity list = controller.get();
            final ListView entries = (ListView) list.findViewById(R.id.infectionListView);
            settleUntil(() -> entries.getAdapter().getCount() == 2);
            assertEquals(2, entries.getAdapter().getCount());
            // an infected entry carries the threatened icon
            ImageView icon = (ImageView) entries.getAdapter().getView(0, null, entries)
                    .findViewById(R.id.infection_list_entry_icon);
            assertEquals(R.drawable.navi_threatened, shadowOf(icon.getDrawable()).getCreatedFromResId());
            Screens.save(list, "antivirus-infection-list");

            // the file's entry, tapped: its details, and delete that one
            int file = ((InfectedFile) entries.getAdapter().getItem(0)).isPackage ? 1 : 0;
            entries.performItemClick(null, file, file);
            Screens.settle();
            AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(download.getAbsolutePath(),
                    ((TextView) details.findViewById(R.id.infection_location_value)).getText().toString());
            details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            settleUntil(() -> !download.exists() && entries.getAdapter().getCount() == 1);
            assertFalse(download.exists());
            assertEquals(1, entries.getAdapter().getCount());
            assertEquals(1, counters.infectedCount);

            list.findViewById(R.id.delete_button).performClick();
            Intent uninstall = shadowOf(app).getNextStartedActivity();
            for (int i = 0; i < 300 && (uninstall == null || !Intent.ACTION_DELETE.equals(uninstall.getAction())); i++) {
                Screens.settle();
                Thread.sleep(50);
                uninstall = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
            assertEquals("package:com.example.bad", uninstall.getDataString());

            // the user confirms the uninstall: the package goes, and so does its entry
            shadowOf(app.getPackageManager()).deletePackage("com.example.bad");
            new SystemEventListener().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.bad")));
            AntiVirusTestSupport.deliverStarts(app, service);
            settleUntil(() -> counters.infectedCount == 0 && entries.getAdapter().getCount() == 0);
            assertEquals(0, counters.infectedCount);
            assertEquals(0, entries.getAdapter().getCount());
        } finally {
            cloud.stop();
        }
    }
}
