package com.telteno.ms.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;

import android.content.ComponentName;
import android.content.Intent;

import com.telteno.ms.Chain;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.Screens;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ufo.UltralightService;

import org.robolectric.Robolectric;
import com.telteno.ufo.UfoTestSupport;

import java.io.File;

/** Test code: installed packages with fixture APKs, waiting for the antivirus page to change. */
final class AntiVirusTestSupport {
    private AntiVirusTestSupport() {
    }

    /** Installs packageName with the fixture APK (bad.apk, good.apk) as its package file. */
    static File install(Application app, String packageName, String fixture) throws Exception {
        File dir = new File(app.getCacheDir(), packageName);
        dir.mkdirs();
        File apk = UfoTestSupport.fixture(fixture, dir);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return apk;
    }

    /**
     * The device's part: binding the scan service reaches this service instance (as Host does),
     * which the test keeps to hand it the start intents the system would deliver.
     */
    static UltralightService provideScanService(Application app) {
        UltralightService service = Robolectric.buildService(UltralightService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UltralightService.class),
                service.onBind(new Intent(app, UltralightService.class)));
        return service;
    }

    /** Delivers the scan-service starts made since the last call, as the system would. */
    static void deliverStarts(Application app, UltralightService service) {
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            // (the program's own start intent object loses its start type once sent; such starts
            // are not replayed)
            if (UltralightService.class.getName().equals(start.getComponent().getClassName())
                    && start.hasExtra("extra_data_starttype")) {
                service.onStartCommand(start, 0, 1);
            }
        }
    }

    /** A program started with a stored valid licence, its scan service bound. */
    static MainActivity startLicensed(Application app, UltralightService service) throws Exception {
        LicenceSeed.store(app, ServiceState.Valid, LicenceSeed.inDays(300));
        Screens.settle();
        ((MobileSecurityApplication) app).onCreate();
        Screens.settle();
        deliverStarts(app, service);
        return (MainActivity) Chain.fromLauncher("antivirus").current;
    }

    /** Settles the main looper until the antivirus page shows a fragment of the given class. */
    static Fragment awaitPage(MainActivity main, Class<? extends Fragment> page) throws Exception {
        for (int i = 0; i < 600; i++) {
            Screens.settle();
            Fragment current = main.pageNavigator.currentFragment;
            if (current != null && current.getClass() == page) {
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("antivirus page never showed " + page.getSimpleName() + ", shows "
                + main.pageNavigator.currentFragment);
    }
}
