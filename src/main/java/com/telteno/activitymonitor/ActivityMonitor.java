package com.telteno.activitymonitor;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.telteno.common.DeviceInformation;

import java.util.List;

/**
 * Activity monitor used without the accessibility service: polls the foreground activity (running
 * tasks before API 21, usage events from 21 on) and reports it at each poll, so the time blocker
 * sees an application that stays in front.
 */
public class ActivityMonitor implements IActivityMonitor {

    private static final long POLL_INTERVAL_MS = 1000L;

    private final Context context;
    private ActivityInterceptionManager interceptionManager;
    private HandlerThread thread;
    private Handler handler;
    private ComponentName lastTopActivity;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            TaskInfo task;
            ActivityInterceptionManager manager;
            synchronized (ActivityMonitor.this) {
                manager = interceptionManager;
                if (manager == null) return;
                task = queryForegroundTask();
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
            if (task != null) {
                manager.onTaskChanged(task);
            }
        }
    };

    public ActivityMonitor(Context context) {
        this.context = context;
    }

    @Override
    public final synchronized boolean startMonitoring(ActivityInterceptionManager interceptionManager) {
        this.interceptionManager = interceptionManager;
        if (thread == null) {
            thread = new HandlerThread("ActivityMonitor");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(poll);
        }
        return true;
    }

    @Override
    public final synchronized boolean stopMonitoring() {
        interceptionManager = null;
        lastTopActivity = null;
        if (thread != null) {
            handler.removeCallbacks(poll);
            thread.quit();
            thread = null;
            handler = null;
        }
        return true;
    }

    @Override
    public final synchronized boolean isMonitoring() {
        return interceptionManager != null;
    }

    private TaskInfo queryForegroundTask() {
        TaskInfo task = new TaskInfo();
        if (DeviceInformation.getSdkVersion() < 21) {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) return null;
            ActivityManager.RunningTaskInfo info = tasks.get(0);
            task.topActivity = info.topActivity;
            task.baseActivity = info.baseActivity;
            task.id = info.id;
        } else {
            UsageStatsManager usm = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) return null;
            long now = System.currentTimeMillis();
            UsageEvents events = usm.queryEvents(now - 60000L, now);
            if (events == null) return null;
            UsageEvents.Event event = new UsageEvents.Event();
            // the front activity stays in front until it moves to the background, also once its
            // event is older than the minute read here
            ComponentName top = lastTopActivity;
            while (events.getNextEvent(event)) {
                if (event.getClassName() == null) continue;
                ComponentName component = new ComponentName(event.getPackageName(), event.getClassName());
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    top = component;
                } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && component.equals(top)) {
                    top = null;
                }
            }
            lastTopActivity = top;
            if (top == null) return null;
            task.topActivity = top;
            task.baseActivity = top;
        }
        return task;
    }
}
