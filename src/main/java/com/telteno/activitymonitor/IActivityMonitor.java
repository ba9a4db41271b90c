package com.telteno.activitymonitor;

/**
 * Watches which activity is in front and reports it to the interception manager.
 */
public interface IActivityMonitor {

    interface Callback {
        void onTaskChanged(TaskInfo task);
    }

    boolean startMonitoring(ActivityInterceptionManager interceptionManager);

    boolean stopMonitoring();

    boolean isMonitoring();
}
