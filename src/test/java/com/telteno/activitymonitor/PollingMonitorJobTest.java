package com.telteno.activitymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.telteno.applicationcontrol.ApplicationControl;
import com.telteno.applicationcontrol.DayLimits;
import com.telteno.applicationcontrol.IApplicationControl.AccessMode;
import com.telteno.core.FClock;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.Screens;
import com.telteno.ms.ui.PasswordVerificationActivity;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.Calendar;

/**
 * Without the accessibility service, the polling ActivityMonitor sees a time-limited application
 * left in front until its daily limit is used up, and the block screen shows the time-usage dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PollingMonitorJobTest {

    @After
    public void tearDown() {
        FClock.getInstance().fixedTime = -1000L;
    }

    @Test
    public void withoutAccessibilityAGameLeftInFrontIsBlockedWhenItsDailyLimitIsUsedUp() throws Exception {
        Application app = PcSeed.enable();
        ApplicationControl appControl = RuntimeEngine.getInstance().getApplicationControl();
        appControl.setAccessMode(PcSeed.GAME, AccessMode.AllowWithTimeLimits);
        appControl.checkAccess(true);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            appControl.setDayLimits(new DayLimits(day, "0000-2400", 30 * 60000));
        }
        shadowOf(app).clearNextStartedActivities();
        Interception.startServices(app);
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 10);
        now.set(Calendar.MINUTE, 0);
        FClock.getInstance().fixedTime = now.getTimeInMillis();
        // the game came to the front 57 s ago: while it stays, its event leaves the minute of
        // events the monitor reads
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(PcSeed.GAME).setClass(PcSeed.GAME + ".Main")
                .setTimeStamp(System.currentTimeMillis() - 57000L).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // the monitor looks once a second; the program's clock goes on by half a minute a look
        Intent blockScreen = null;
        for (int i = 0; i < 100 && blockScreen == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(20);
            Screens.settle();
            blockScreen = shadowOf(app).getNextStartedActivity();
            FClock.getInstance().fixedTime += 30000L;
        }
        assertEquals(PasswordVerificationActivity.class.getName(), blockScreen.getComponent().getClassName());
        assertEquals(PcSeed.GAME, blockScreen.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME"));
        assertTrue(appControl.getUsedTime() <= 0);
        FragmentActivity gate = Robolectric.buildActivity(PasswordVerificationActivity.class, blockScreen).setup().get();
        Screens.settle();
        assertNotNull(gate.getSupportFragmentManager().findFragmentByTag("pwdVerAct.blocked_by_time_usage"));
    }
}
