/*
 * Decides whether a task may run under time-based limits and tracks usage time of the one app
 * currently allowed. isAllowed first applies per-component always-allow or always-block modes,
 * then, while control is active, records usage, refuses once the remaining quota reaches the day's
 * limit plus ad-hoc time, and allows only inside one of the day's time ranges. An allowed task is
 * kept in pending, which pollTask, handleMessage and recordUsage share. A ten-second delayed
 * message either re-dispatches that task to the interception manager or records its usage.
 * pollTask records usage when the app goes to the background and re-runs interception when it
 * returns.
 */
package com.telteno.activitymonitor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.telteno.applicationcontrol.ApplicationControl;
import com.telteno.applicationcontrol.DayLimits;
import com.telteno.applicationcontrol.IApplicationControl;
import com.telteno.applicationcontrol.TimeRange;
import com.telteno.common.DateUtils;
import com.telteno.common.DeviceInformation;
import com.telteno.core.FClock;
import com.telteno.core.Ntp;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.accessibility.FsAccessibility;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Time based application blocker. This will block applications
 * for given time.
 */
public class TimedApplicationBlocker extends ApplicationBlocker implements android.os.Handler.Callback {
    /**
     * Create an instance of application blocker
     *
     * @param ctx context to be used for creating this object
     */
    public TimedApplicationBlocker(Context ctx, ActivityInterceptionManager interceptionManager) {
        super(ctx);
        this.interceptionManager = interceptionManager;
        appControl = RuntimeEngine.getInstance().getApplicationControl();
        handler = new Handler(this);
    }

    @Override
    public final TaskInfo pollTask(boolean foreground) {
        TaskInfo task = null;
        if (!foreground) {

            // Cancels any scheduled 692 or 693 message so none fires after the app leaves the
            // foreground.
            handler.removeCallbacksAndMessages(null);

            if (pending != null) {
                String packageName = pending.packageName;
                Calendar calendar = Calendar.getInstance();
                FClock clock = FClock.getInstance();
                // A fixedTime of -1000 means no fixed clock is set, so the Ntp date is used; the
                // same choice appears wherever the current time is needed.
                Date date = clock.fixedTime != -1000L ? new Date(clock.fixedTime) : Ntp.getInstance(context).getCurrentDate();
                calendar.setTimeInMillis(date.getTime());
                recordUsage(packageName, calendar);
                // Marks the session as resumed so the next recordUsage call does not add the time
                // spent in the background.
                pending.resumed = true;
            }
        } else if (pending != null) {
            if (pending.task != null) {
                handler.removeCallbacksAndMessages(null);
                task = pending.task;
                // The pending task is checked again on return to the foreground; it is returned
                // only if interceptTask handled it.
                if (!interceptTask(task)) {
                    task = null;
                }
            }
        }
        return task;
    }

    class RetainObject {
        TaskInfo task;
        String packageName;
        boolean resumed;
    }

    @Override
    protected final boolean isAllowed(TaskInfo taskToAllow) {
        boolean allowed = false;

        if (!appControl.isSupported(context)) {
            return true;
        }

        IApplicationControl.AccessMode accessMode;

        // Any timer from an earlier decision is cancelled before re-evaluating.
        handler.removeCallbacksAndMessages(null);
        String packageName = taskToAllow.topActivity.getPackageName();

        // Switching to a different package closes the previous session by recording its usage and
        // dropping pending.
        if (pending != null && !packageName.equals(pending.packageName)) {
            String previousPackageName = pending.packageName;
            Calendar calendar = Calendar.getInstance();
            FClock clock = FClock.getInstance();
            Date date = clock.fixedTime != -1000L ? new Date(clock.fixedTime) : Ntp.getInstance(context).getCurrentDate();
            calendar.setTimeInMillis(date.getTime());
            recordUsage(previousPackageName, calendar);
            pending = null;
        }

        accessMode = appControl.getAccessModeForComponent(packageName, taskToAllow.topActivity.getClassName());
        if (accessMode == IApplicationControl.AccessMode.AllowAlways) {
            return true;
        }
        else if (accessMode == IApplicationControl.AccessMode.BlockAlways) {
            return false;
        }

        if (!appControl.isActive()) {
            return true;
        }

        /* Timed application blocking implementation */
        Calendar calendar = Calendar.getInstance();
        FClock clock = FClock.getInstance();
        Date date = clock.fixedTime != -1000L ? new Date(clock.fixedTime) : Ntp.getInstance(context).getCurrentDate();
        calendar.setTimeInMillis(date.getTime());

            /* Record usage */
        recordUsage(packageName, calendar);

            /* Check time limit */
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        DayLimits day = appControl.getDayLimits(dayOfWeek);
        // Values are in milliseconds, for example dailyLimit 3600000 plus adHocTime 1800000 gives
        // 5400000, capped at 86400000 below.
        int totalQuota = day.dailyLimit + day.adHocTime;
            /* Limit total quota to 1 day */
        final int millisInDAY = 1000 * 60 * 60 * 24;
        totalQuota = Math.min(totalQuota, millisInDAY);

        // Once the remaining quota reaches the total, the app is blocked and pending is cleared so
        // no more time is accounted to it.
        if (appControl.getRemainingQuota() >= totalQuota) {
            pending = null;
            return false;
        }

            /* Check time applet may stop application */
        int secondsPassedFromStartTime = TimeRange.secondsOfDay(calendar);
            /* Check weekly active time limits */
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        List<TimeRange> weeklyActiveTimeRanges = appControl.getDayLimits(dayOfWeek).timeRanges;
        for (TimeRange tr : weeklyActiveTimeRanges) {
            // Both ends are inclusive: a range of 28800 to 32400 allows the app at 08:00:00,
            // 08:30:00 and 09:00:00 seconds of day.
            if (secondsPassedFromStartTime >= tr.start && secondsPassedFromStartTime <= tr.end) {
                allowed = true;
                break;
            }
        }

        if (!allowed) {
            pending = null;
            return false;
        }

        // Only allowed tasks become pending; every refusal path above clears it.
        pending = new RetainObject();
        pending.packageName = packageName;
        pending.task = taskToAllow;
        pending.resumed = false;

        // 692: dispatch the pending task again, 693: record usage of the pending task
        if (DeviceInformation.getSdkVersion() >= 16 && !FsAccessibility.isServiceEnabled(context)) {
            // On SDK 16 to 19 without the accessibility service no timer is scheduled at all.
            if (DeviceInformation.getSdkVersion() >= 20) {
                handler.sendEmptyMessageDelayed(693, 10000L);
            }
        } else {
            handler.sendEmptyMessageDelayed(692, 10000L);
        }

        return true;
    }

    /**
     * Record budget info
     */
    private int recordUsage(String packageName, Calendar calendar) {
        // Starts from the stored usage for the package; only a non-resumed pending session on the
        // same day as the last sync adds the time since last use.
        int today = appControl.getUsageSeconds(packageName);
        boolean sameDay = false;
        Date lastSync = appControl.getLastSync();
        int usedTime = today;
        Date lastUsedDate = appControl.getLastUsed(packageName);
        if (lastSync != null && DateUtils.isSameDay(calendar.getTime(), lastSync)) {
            if (lastUsedDate == null) {
                // On the sync day with no last-use date, usage restarts at zero.
                usedTime = 0;
            } else {
                if (pending == null) {
                    sameDay = false;
                } else {
                    sameDay = !pending.resumed;
                    if (pending.resumed) {
                        // The resumed flag is consumed by one call, so later calls accumulate
                        // normally again.
                        pending.resumed = false;
                    }
                }
            }
        } else {
            /* Day changed */
            usedTime = 0;
            // On a new day, usage resets to zero and the application control state is saved.
            appControl.save();
        }


        /* This might be the first hit */
        if (sameDay && (lastUsedDate != null)) {
            // For example, last used at 10:00:00 and now 10:00:10 adds 10000 milliseconds.
            usedTime += (int) (calendar.getTimeInMillis() - lastUsedDate.getTime());
        }

        // The last-use time is updated on every call, so the next call measures only the interval
        // since now.
        appControl.setLastUsed(packageName, calendar.getTime());
        appControl.setTimeLimit(packageName, usedTime);

        return usedTime;
    }

    @Override
    public boolean handleMessage(Message msg) {

        if (msg.what == 692) {
            if (interceptionManager != null && pending != null && pending.task != null) {
                // Re-sends the pending task as if it had just changed, so it is checked again.
                interceptionManager.onTaskChanged(pending.task);
            }
        }  else if (msg.what == 693) {
            if (pending != null) {
                Calendar calendar = Calendar.getInstance();
                FClock clock = FClock.getInstance();
                Date date = clock.fixedTime != -1000L ? new Date(clock.fixedTime) : Ntp.getInstance(context).getCurrentDate();
                calendar.setTimeInMillis(date.getTime());
                recordUsage(pending.packageName, calendar);
                // After usage is recorded the session ends; a later isAllowed call starts a new
                // one.
                pending = null;
            }
        }
        // Every message is reported as handled.
        return true;
    }

    private final ApplicationControl appControl;
    private final Handler           handler;
    /**
     * Shared session state between isAllowed, pollTask, handleMessage and recordUsage; null when
     * no app is being timed.
     */
    private RetainObject            pending;
    private final ActivityInterceptionManager interceptionManager;
}
