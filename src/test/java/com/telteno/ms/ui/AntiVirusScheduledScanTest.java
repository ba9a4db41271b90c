package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.telteno.antivirus.ScanSchedulerReceiver;
import com.telteno.common.DateUtils;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.standin.ScanCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/**
 * Job 4 of the antivirus: the settings turn on a daily scan at the stored time, the alarm is set
 * for its next time, and the alarm's broadcast runs a full scan and sets the next alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiVirusScheduledScanTest {

    /** The pending scheduled-scan alarm, or null. */
    private static ShadowAlarmManager.ScheduledAlarm scanAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && "scheduled_scan".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void dailyScanSetsTheAlarmAndItsBroadcastRunsAFullScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScanCloudServer cloud = new ScanCloudServer().start();
        try {
            AntiVirusTestSupport.install(app, "com.example.good", "good.apk");
            AntiVirusTestSupport.startLicensed(app, AntiVirusTestSupport.provideScanService(app));
            AntiVirusSettingsActivity settingsScreen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup().get();
            settingsScreen.findViewById(R.id.scheduled_scan_item).performClick();
            settingsScreen.onDialogInput(0, "anti.virus.scheduled.frequency"); // first choice: daily
            Screens.settle();
            Screens.save(settingsScreen, "antivirus-settings-scheduled");
            assertEquals(1, ApplicationSettings.getInstance().getScanFrequency());

            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = scanAlarm(alarms);
            assertNotNull(alarm);
            Calendar expected = Calendar.getInstance();
            android.text.format.Time at = DateUtils.parseTime(ApplicationSettings.getInstance().getScanTime());
            expected.set(Calendar.HOUR_OF_DAY, at.hour);
            expected.set(Calendar.MINUTE, at.minute);
            expected.set(Calendar.SECOND, 0);
            expected.set(Calendar.MILLISECOND, 0);
            if (expected.getTimeInMillis() < System.currentTimeMillis()) {
                expected.add(Calendar.DAY_OF_MONTH, 1);
            }
            assertTrue(Math.abs(expected.getTimeInMillis() - alarm.triggerAtTime) < 1000);

            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals("scheduled_scan", fired.getAction());
            // a delivered one-shot alarm is gone
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            assertEquals(null, scanAlarm(alarms));
            new ScanSchedulerReceiver().onReceive(app, fired);
            for (int i = 0; i < 300 && !cloud.requests.contains("icap d2c82826bbf37860d10f9fdce4d976737a206347"); i++) {
                Screens.settle();
                Thread.sleep(50);
            }
            assertTrue(cloud.requests.contains("icap d2c82826bbf37860d10f9fdce4d976737a206347"));
            assertNotNull(scanAlarm(alarms));
        } finally {
            cloud.stop();
        }
    }
}
