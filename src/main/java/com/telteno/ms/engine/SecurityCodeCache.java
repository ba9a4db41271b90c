package com.telteno.ms.engine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Remembers, for the time the program's screens are in use, whether the security code has been
 * given. Registered as activity lifecycle callbacks by the application: when the last started
 * activity stops, the program has left the screen, so the code is asked again next time.
 */
public class SecurityCodeCache implements Application.ActivityLifecycleCallbacks {
    private static final SecurityCodeCache INSTANCE = new SecurityCodeCache();

    /** True while a screen that asks for the code should ask for it. */
    public volatile boolean codeRequired = true;

    /** True once the code was given, until the program leaves the screen. */
    public volatile boolean unlocked = false;

    /** Wrong codes given since the code was last asked for. */
    public volatile int failedAttempts = 0;

    private int startedActivities = 0;

    private SecurityCodeCache() {
    }

    public static SecurityCodeCache getInstance() {
        return INSTANCE;
    }

    @Override
    public final synchronized void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public final synchronized void onActivityStopped(Activity activity) {
        if (startedActivities > 0)
            startedActivities--;
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            unlocked = false;
            codeRequired = true;
            failedAttempts = 0;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
