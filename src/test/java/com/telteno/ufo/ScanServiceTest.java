package com.telteno.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Path scans through the scan service against the scan-cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    private ScanCloudServer cloud;
    private UltralightService service;
    private IScanManager manager;
    private final java.util.concurrent.Semaphore done = new java.util.concurrent.Semaphore(0);
    private int jobCode = -1;
    private int jobType = -1;

    @Before
    public void setUp() throws Exception {
        UfoTestSupport.reset();
        cloud = new ScanCloudServer().start();
        service = Robolectric.buildService(UltralightService.class).create().get();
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
            jobType = type;
            jobCode = code;
            done.release();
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
        assertTrue(done.tryAcquire(30, TimeUnit.SECONDS));

        try (Cursor c = infections()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(bad.getAbsolutePath(), c.getString(c.getColumnIndex("c2")));
            assertEquals("Trojan:Android/TestBad.3a704acf7e", c.getString(c.getColumnIndex("c4")));
        }
        assertTrue(cloud.requests.contains("doorman"));
        // the sample's metadata went up to the upload bus
        assertTrue(cloud.requests.contains("obus /obus/s/meta"));
        assertTrue(cloud.uploads.get(0).contains("3a704acf7ec80d4f563f69a1184caef9cd8a1764"));
        // the job: path scan (type 2), done (state 2), one file, one infection
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.telteno.ms.ScanContentProvider/jobs"), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getInt(c.getColumnIndex("c1")));
            assertEquals(2, c.getInt(c.getColumnIndex("c2")));
            assertEquals(1, c.getInt(c.getColumnIndex("c7")));
        }
    }

    @Test
    public void aDestroyedServiceNoLongerFollowsTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service.onDestroy();
        UltralightService next = Robolectric.buildService(UltralightService.class).create().get();
        IScanManager nextManager = IScanManager.Stub.asInterface(next.onBind(new Intent().putExtra("extra_junit_test", true)));
        // telemetry off and idle scan on: the service's own receiver goes and comes back
        nextManager.setPathEnabled("ULSETT_a5", false);
        nextManager.setPathEnabled("ULSETT_a1", true);
        int listening = 0;
        for (android.content.BroadcastReceiver registered : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF))) {
            if (registered instanceof SystemEventListener) {
                listening++;
            }
        }
        assertEquals(1, listening);
    }

    /** Installs com.example.bad with its APK at the given file. */
    private static void install(File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.bad";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void packageAddedStartsAPackageScanWhenInstallScanIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install(UfoTestSupport.fixture("bad.apk", app.getFilesDir()));
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bad"));

        // off: the start is refused and nothing is scanned
        new SystemEventListener().onReceive(app, added);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(start, 0, 1));

        manager.setPathEnabled("ULSETT_a1", true);
        new SystemEventListener().onReceive(app, added);
        assertEquals(Service.START_STICKY, service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2));
        assertTrue(done.tryAcquire(30, TimeUnit.SECONDS));
        try (Cursor c = infections()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("com.example.bad", c.getString(c.getColumnIndex("c3")));
        }
    }

    @Test
    public void refusedTokensAreRenewedAndTheScanGoesOn() throws Exception {
        File good = UfoTestSupport.fixture("good.apk", RuntimeEnvironment.getApplication().getFilesDir());
        manager.getFileChecksum(good.getAbsolutePath(), false);
        assertTrue(done.tryAcquire(30, TimeUnit.SECONDS));
        cloud.revokeTokens();

        manager.getFileChecksum(good.getAbsolutePath(), false);
        assertTrue(done.tryAcquire(30, TimeUnit.SECONDS));
        // the reputation client and then the scan-box client (after a retry) each fetch new tokens
        assertEquals(3, java.util.Collections.frequency(cloud.requests, "doorman"));
        assertEquals(2, java.util.Collections.frequency(cloud.requests, "icap d2c82826bbf37860d10f9fdce4d976737a206347"));
        assertEquals(2, jobCode);
    }

    @Test
    public void mountedCardIsScannedWhenCardScanIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File card = new File(app.getCacheDir(), "card");
        card.mkdirs();
        UfoTestSupport.fixture("bad.apk", card);
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // past the boot minute

        new SystemEventListener().onReceive(app, mounted);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1));

        manager.setPathEnabled("ULSETT_a2", true);
        new SystemEventListener().onReceive(app, mounted);
        assertEquals(Service.START_STICKY, service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2));
        assertTrue(done.tryAcquire(30, TimeUnit.SECONDS));
        assertEquals(2, jobType);
        try (Cursor c = infections()) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void bootScanRunsAMinuteAfterBootWhenOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        manager.setPathEnabled("ULSETT_a11", true);
        new SystemEventListener().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(!done.tryAcquire(1, TimeUnit.SECONDS));

        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(done.tryAcquire(30, TimeUnit.SECONDS));
        assertEquals(7, jobType);

        // the job done and the notification gone, the last client's unbinding lets the service stop
        for (int i = 0; i < 100 && service.isForeground; i++) {
            Thread.sleep(50);
        }
        service.onUnbind(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
