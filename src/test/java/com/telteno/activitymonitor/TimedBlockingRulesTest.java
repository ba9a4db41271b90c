package com.telteno.activitymonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;

import com.telteno.applicationcontrol.ApplicationControl;
import com.telteno.applicationcontrol.DayLimits;
import com.telteno.applicationcontrol.IApplicationControl.AccessMode;
import com.telteno.core.FClock;
import com.telteno.core.RuntimeEngine;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** When TimedApplicationBlocker lets a time-limited application run. */
@RunWith(RobolectricTestRunner.class)
public class TimedBlockingRulesTest {

    @After
    public void tearDown() {
        FClock.getInstance().fixedTime = -1000L;
    }

    private static TaskInfo task(String packageName) {
        TaskInfo task = new TaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        task.baseActivity = task.topActivity;
        return task;
    }

    private static void at(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        FClock.getInstance().fixedTime = time.getTimeInMillis();
    }

    @Test
    public void timeLimitedAppRunsOnlyInsideItsRangesAndWithinTheDayQuota() throws Exception {
        Application app = PcSeed.enable();
        ApplicationControl appControl = RuntimeEngine.getInstance().getApplicationControl();
        appControl.setAccessMode(PcSeed.GAME, AccessMode.AllowWithTimeLimits);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            appControl.setDayLimits(new DayLimits(day, "0800-1200,1600-1800", 2 * 3600000));
        }
        TimedApplicationBlocker blocker = new TimedApplicationBlocker(app, null);

        // time limits off: only the access mode counts
        at(13, 0);
        assertFalse(blocker.interceptTask(task(PcSeed.GAME)));

        appControl.checkAccess(true);
        assertTrue(blocker.interceptTask(task(PcSeed.GAME)));
        // an allowed application ignores the limits
        assertFalse(blocker.interceptTask(task(PcSeed.READER)));
        at(16, 0);
        assertFalse(blocker.interceptTask(task(PcSeed.GAME)));
        // two hours in front use the day's quota up
        at(18, 0);
        assertTrue(blocker.interceptTask(task(PcSeed.GAME)));
        // ad hoc time adds to it
        appControl.setCategoryId(30 * 60000);
        assertFalse(blocker.interceptTask(task(PcSeed.GAME)));
    }
}
