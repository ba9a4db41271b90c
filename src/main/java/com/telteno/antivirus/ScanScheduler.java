/*
 * Arms a single one-shot alarm that sends the scheduled_scan broadcast at the next scan time,
 * based on the frequency, time of day and weekday stored in settings. buildScanIntent both creates
 * the broadcast PendingIntent and cancels any alarm already set for it. That means each new
 * schedule replaces the old one, and calling buildScanIntent alone turns the scheduled scan off.
 */
package com.telteno.antivirus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.telteno.common.DateUtils;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Calendar;

public class ScanScheduler
{
    public static synchronized void scheduleNextScan()
    {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        
        int scanFreq = settings.getScanFrequency();
        
        // The stored scan time gives the hour and minute; seconds and milliseconds are zeroed so
        // the alarm lands exactly on the minute.
        Time time = DateUtils.parseTime(settings.getScanTime());
        Calendar currDate = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, currDate.get(Calendar.MONTH));
        cal.set(Calendar.HOUR_OF_DAY, time.hour);
        cal.set(Calendar.MINUTE, time.minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        int type = Calendar.DAY_OF_MONTH;
        int interval = 0;
        
        // Frequency 1 is daily, 2 is weekly on the stored day of week, and 3 is monthly on the
        // 1st. Any other value leaves interval 0, so a time that has already passed is not moved
        // forward.
        switch (scanFreq)
        {
            case 1:
                type = Calendar.DAY_OF_MONTH;
                interval = 1;
                break;
            case 2:
                cal.set(Calendar.DAY_OF_WEEK, settings.getScanDay());
                type = Calendar.DAY_OF_WEEK;
                interval = 7;
                break;
            case 3:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                type = Calendar.MONTH;
                interval = 1;
                break;
        }
        
        // The delay is measured from now. A negative delay means the slot has passed, and it is
        // moved forward by one period only once; for example, a daily 08:00 scan set at 09:30 gets
        // tomorrow 08:00.
        long triggerAtTime = cal.getTime().getTime() - System.currentTimeMillis();
        if (triggerAtTime < 0)
        {
            cal.add(type, interval);
            triggerAtTime = cal.getTime().getTime() - System.currentTimeMillis();
        }
        
        PendingIntent scanIntent = buildScanIntent();
        AlarmManager alarmManager = (AlarmManager) MobileSecurityApplication
                .getInstance().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && scanIntent != null)
        {
            // Converts the delay back to wall-clock time. RTC alarms do not wake a sleeping
            // device; they fire when it next wakes.
            alarmManager.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis()
                    + triggerAtTime, scanIntent);
        }
    }
    
    public static synchronized PendingIntent buildScanIntent()
    {
        Context context = MobileSecurityApplication.getInstance();
        Intent scanIntent = new Intent(context, ScanSchedulerReceiver.class);
        scanIntent.setAction("scheduled_scan");
        // Request code 0 and the fixed action match every earlier call, so the cancel below hits
        // the alarm that scheduleNextScan set before.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, scanIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && pendingIntent != null)
        {
            alarmManager.cancel(pendingIntent);
        }
        return pendingIntent;
    }
}
