package com.telteno.ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.telteno.ufo.UltralightService;

import org.robolectric.Robolectric;

/**
 * The device's part in whole-program tests: binding the program's scan service reaches that
 * service, as the system would arrange it.
 */
public final class Host {
    private Host() {
    }

    private static Application provided = null;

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
