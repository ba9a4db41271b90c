package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.antivirus.receiver.OnDownloadCompleteReceiver;
import com.telteno.ms.Screens;
import com.telteno.standin.ScanCloudServer;
import com.telteno.ufo.UfoTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/** Job 6 of the antivirus: a finished download is path-scanned while download scanning is on. */
@RunWith(RobolectricTestRunner.class)
public class AntiVirusDownloadScanTest {

    @Test
    public void finishedDownloadIsScanned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScanCloudServer cloud = new ScanCloudServer().start();
        try {
            AntiVirusTestSupport.startLicensed(app, AntiVirusTestSupport.provideScanService(app));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                    .getComponentEnabledSetting(new ComponentName(app, OnDownloadCompleteReceiver.class)));

            File file = UfoTestSupport.fixture("bad.apk", app.getExternalFilesDir(null));
            DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1:9/bad.apk"))
                    .setDestinationUri(Uri.fromFile(file));
            long id = downloads.enqueue(request);
            ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

            // the system hands the broadcast to the receiver
            new OnDownloadCompleteReceiver().onReceive(app,
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            Uri infections = Uri.parse("content://" + app.getPackageName() + ".ScanContentProvider/infections");
            int found = 0;
            for (int i = 0; i < 300 && found == 0; i++) {
                Screens.settle();
                Thread.sleep(50);
                try (Cursor c = app.getContentResolver().query(infections, new String[] {"c2"}, null, null, null)) {
                    while (c.moveToNext()) {
                        if (file.getAbsolutePath().equals(c.getString(0))) found++;
                    }
                }
            }
            assertEquals(1, found);
        } finally {
            cloud.stop();
        }
    }
}
