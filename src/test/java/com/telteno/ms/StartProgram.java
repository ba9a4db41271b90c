package com.telteno.ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telteno.servers.LicenceServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The program's start (not a test of the build: surefire's default pattern leaves it out).
 * Robolectric creates the application from the manifest; the launcher intent starts the
 * launcher activity, and each activity the program starts is started in turn. Every screen's
 * class and visible texts are printed and a PNG of it is saved under target/screens. The licence
 * server stand-in runs meanwhile; nothing is tapped, so the start ends on the first screen that
 * waits for the user.
 *
 * Run: mvn -q -o test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    private static final int MAX_SCREENS = 12;

    @Test
    public void start() throws Exception {
        try (LicenceServerStandIn licenceServer = new LicenceServerStandIn()) {
            licenceServer.trustInThisJvm();
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int step = 1; intent != null && step <= MAX_SCREENS; step++) {
                if (intent.getComponent() == null) {
                    System.out.println("Leaves the program: " + intent);
                    break;
                }
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                intent = awaitNextScreen(app);
                Screens.show(step, activity);
            }
            System.out.println("Licence server requests: " + licenceServer.requests);
        }
    }

    /** Lets the screen's timers and background work run for up to ten seconds of program time. */
    static Intent awaitNextScreen(Application app) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Screens.settle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        return null;
    }
}
