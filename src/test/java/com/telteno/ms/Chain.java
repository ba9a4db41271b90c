package com.telteno.ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the program's screens from the launcher intent, as StartProgram does, keeping the
 * screens it passed and saving a PNG of each under target/screens.
 */
public final class Chain {
    public final List<Class<? extends Activity>> screens = new ArrayList<Class<? extends Activity>>();
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<? extends Activity> controller;
    public Activity current;
    public Intent currentIntent;
    private final String name;

    private Chain(String name) {
        this.name = name;
    }

    /** Starts the launcher activity and follows every screen it leads to without user input. */
    public static Chain fromLauncher(String name) throws Exception {
        Chain chain = new Chain(name);
        Intent intent = chain.app.getPackageManager().getLaunchIntentForPackage(chain.app.getPackageName());
        while (intent != null && chain.screens.size() < 12) {
            intent = chain.start(intent);
        }
        return chain;
    }

    /** From the launcher through the licence agreement (accepted) to the activation screen. */
    public static Chain toActivationScreen(String name) throws Exception {
        Chain chain = fromLauncher(name);
        chain.current.findViewById(R.id.eula_accept_button).performClick();
        return chain.next();
    }

    /** The view of the dialog fragment shown over the current screen under the tag. */
    public View dialogView(String tag) {
        return ((FragmentActivity) current).getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Follows the screens the current screen leads to now (after a tap, for example). */
    public Chain next() throws Exception {
        Intent intent = StartProgram.awaitNextScreen(app);
        while (intent != null && screens.size() < 12) {
            intent = start(intent);
        }
        return this;
    }

    private Intent start(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        currentIntent = intent;
        controller = Robolectric.buildActivity(screen, intent).setup();
        current = controller.get();
        screens.add(screen);
        Intent next = StartProgram.awaitNextScreen(app);
        Screens.save(current, name + "-" + screens.size() + "-" + screen.getSimpleName());
        return next;
    }

    /** Hands the result the finished current screen set to the screen that started it. */
    public void returnResultTo(Activity caller) throws Exception {
        shadowOf(caller).receiveResult(currentIntent, shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
        Screens.settle();
    }
}
