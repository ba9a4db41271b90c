package com.telteno.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.telteno.ms.R;
import com.telteno.standin.ScanCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Path scans through the scan service against the scan-cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanServiceTest {
    private ScanCloudServer cloud;
    private IScanManager manager;
    private final CountDownLatch done = new CountDownLatch(1);
    private int jobCode = -1;

    @Before
    public void setUp() throws Exception {
        UfoTestSupport.reset();
        cloud = new ScanCloudServer().start();
        UltralightService service = Robolectric.buildService(UltralightService.class).create().get();
        manager = IScanManager.Stub.asInterface(service.onBind(new Intent().putExtra("extra_junit_test", true)));
        String[] mapping = service.getResources().getStringArray(R.array.antivirusFileMapping);
        manager.addFileMapping(mapping[0], mapping[1]);
        manager.registerScanCallback(new Callback());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private class Callback extends IScanStatusCallback.Stub {
        public void onProgress(int type, long job) {}
        public void onStateChanged(int files, long job) {}
        public void onFileResult(String path, int result, long job) {}
        public void onFileScanned(String path, int code, long job) {}
        public void onInfectionFound(Infection infection, long job) {}
        public void onFileStarted(String path, long job) {}
        public void onCountUpdated(int type, int code, long job) {
            jobCode = code;
            done.countDown();
        }
    }

    private Cursor infections() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getContentResolver().query(
                Uri.parse("content://com.telteno.ms.ScanContentProvider/infections"), null, null, null, null);
    }

    @Test
    public void knownBadApkIsRecordedAsInfection() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File bad = UfoTestSupport.fixture("bad.apk", dir);

        assertTrue(manager.getFileChecksum(bad.getAbsolutePath(), false) > 0);
        assertTrue(done.await(30, TimeUnit.SECONDS));

        try (Cursor c = infections()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(bad.getAbsolutePath(), c.getString(c.getColumnIndex("c2")));
            assertEquals("Trojan:Android/TestBad.3a704acf7e", c.getString(c.getColumnIndex("c4")));
        }
        assertTrue(cloud.requests.contains("doorman"));
    }

    @Test
    public void unknownApkIsJudgedCleanByTheScanBox() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File good = UfoTestSupport.fixture("good.apk", dir);

        manager.getFileChecksum(good.getAbsolutePath(), false);
        assertTrue(done.await(30, TimeUnit.SECONDS));

        try (Cursor c = infections()) {
            assertEquals(0, c.getCount());
        }
        assertTrue(cloud.requests.contains("icap d2c82826bbf37860d10f9fdce4d976737a206347"));
    }
}
