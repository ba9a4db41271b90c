package com.telteno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.updater.UpdateScheduler;
import com.telteno.updater.UpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/**
 * When the next subscription check falls: one interval (the build's one day) ahead until a check
 * has been stored, then at the stored next-check time; the alarm starts the updater's backend run.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionCheckScheduleTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void checkScheduleFollowsTheIntervalThenTheStoredTime() {
        SubscriptionCheckScheduler scheduler = UpdateScheduler.getSubscriptionCheckScheduler();
        ApplicationSettings settings = ApplicationSettings.getInstance();

        // nothing checked yet: one interval from now
        long delay = scheduler.getDelayMillis();
        assertEquals(DAY, delay, 5000);

        long before = System.currentTimeMillis();
        assertTrue(scheduler.scheduleUpdate(delay));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(before + DAY, alarm.triggerAtTime, 5000);
        Intent run = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UpdaterService.class.getName(), run.getComponent().getClassName());
        assertEquals(1, run.getIntExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE", 0));
        assertEquals(alarm.triggerAtTime, settings.getNextCheckDate().getTime());

        // after a stored check the stored next time counts
        settings.setLastCheckTime(new Date());
        settings.setNextUpdateTime(System.currentTimeMillis() + 5 * 60 * 60 * 1000);
        assertEquals(5 * 60 * 60 * 1000, scheduler.getDelayMillis(), 5000);
    }
}
