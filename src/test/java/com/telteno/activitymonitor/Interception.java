package com.telteno.activitymonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.telteno.ms.Screens;
import com.telteno.ms.accessibility.FsAccessibilityService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Test code only: the services parental control starts, run as the system would run them, and
 * the accessibility service reporting the front application.
 */
final class Interception {
    private static int startId;

    private Interception() {
    }

    /** ActivityControlService gets every start the program sent it and binds the interception service. */
    static ServiceController<ActivityControlService> startServices(Application app) throws Exception {
        ActivityInterceptionService interception = Robolectric.setupService(ActivityInterceptionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ActivityInterceptionService.class), interception.onBind(null));
        ServiceController<ActivityControlService> control = Robolectric.buildService(ActivityControlService.class).create();
        deliverStarts(app, control);
        return control;
    }

    private static void deliverStarts(Application app, ServiceController<ActivityControlService> control) throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (ActivityControlService.class.getName().equals(started.getComponent().getClassName())) {
                control.withIntent(started).startCommand(0, ++startId);
            }
        }
        Screens.settle();
    }

    /** As startServices, with the user's accessibility service turned on; it starts ActivityControlService again. */
    static FsAccessibilityService startWithAccessibility(Application app) throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, FsAccessibilityService.class).flattenToString());
        ServiceController<ActivityControlService> control = startServices(app);
        FsAccessibilityService accessibility = Robolectric.setupService(FsAccessibilityService.class);
        deliverStarts(app, control);
        shadowOf(app).clearNextStartedActivities();
        return accessibility;
    }

    /** The accessibility service reports the application's window; returns the screen started. */
    static Intent comesToFront(Application app, FsAccessibilityService accessibility, String packageName) throws Exception {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        accessibility.onAccessibilityEvent(event);
        Screens.settle();
        return shadowOf(app).getNextStartedActivity();
    }
}
