package com.telteno.ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.telteno.servers.LicenceServerStandIn;
import com.telteno.ufo.UltralightService;

import org.robolectric.Robolectric;

/**
 * The device's part in whole-program tests: the installed program is signed, and binding the
 * program's scan service reaches that service, as the system would arrange it.
 */
public final class Host {
    private Host() {
    }

    private static Application provided = null;

    /**
     * The installed program is signed, as on a device: its package carries a certificate (the
     * licence server stand-in's), so the program's own callers pass its providers' signature check.
     */
    public static void signPackage(Application app) throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(LicenceServerStandIn.certificate().getEncoded())};
    }

    /** Once per application: later calls for the same application change nothing. */
    public static synchronized void provideScanService(Application app) {
        if (provided == app) {
            return;
        }
        provided = app;
        UltralightService service = Robolectric.buildService(UltralightService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UltralightService.class),
                service.onBind(new Intent(app, UltralightService.class)));
    }
}
