package com.telteno.ms.accessibility;

import android.content.ComponentName;
import android.content.Context;

import com.telteno.activitymonitor.ActivityInterceptionManager;
import com.telteno.activitymonitor.IActivityMonitor;
import com.telteno.activitymonitor.TaskInfo;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;

/**
 * Activity monitor that provides basic thread-safety for the interception manager and methods for binding this
 * to the accessibility service.
 */

public class FsAccessibilityActivityMonitor implements IActivityMonitor, FsAccessibilityService.IAccessibilityCallback {
    private final Context context;
    private ActivityInterceptionManager interceptionManager;

    public FsAccessibilityActivityMonitor(final Context context) {
        super();
        this.context = context;
    }

    /**
     * Always returns true. Registers this object as the service's static monitor so that events
     * reach onActivityChanged.
     */
    @Override
    public final boolean startMonitoring(final ActivityInterceptionManager interceptionManager) {
        boolean result = true;

        synchronized(this) {
            this.interceptionManager = interceptionManager;
            FsAccessibilityService.setActivityMonitor(this);
        }

        return (result);
    }

    /**
     * Always returns true. After this, incoming events are dropped because interceptionManager is
     * null.
     */
    @Override
    public final boolean stopMonitoring() {
        boolean result = true;

        synchronized(this) {
            this.interceptionManager = null;
            FsAccessibilityService.setActivityMonitor(null);
        }

        return (result);
    }

    /**
     * True only when monitoring has started and the system lists the service as enabled.
     */
    @Override
    public final boolean isMonitoring() {
        return (this.interceptionManager != null && FsAccessibility.isServiceEnabled(this.context));
    }

    /**
     * An event names only one component, so it is reported as both the top and base activity. The
     * lock stops stopMonitoring from clearing the manager mid-call.
     */
    @Override
    public final void onActivityChanged(final ComponentName activity) {
        synchronized (this) {
            if(this.interceptionManager != null) {
                final TaskInfo taskInfo = new TaskInfo();
                taskInfo.topActivity = activity;
                taskInfo.baseActivity = activity;
                this.interceptionManager.onTaskChanged(taskInfo);
            }

        }
    }

    /**
     * Parental control is switched off only if the system no longer lists the service as enabled,
     * so a service restart alone leaves it on.
     */
    @Override
    public final void onAccessibilityDisabled() {
        if(!FsAccessibility.isServiceEnabled(this.context)) {
            RuntimeEngine.getInstance().postFeatureChange(Feature.PARENTAL_CONTROL.ordinal(), false);
        }
    }
}
