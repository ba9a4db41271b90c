/*
 * Shows one promotion notification at a time and schedules the next one with AlarmManager, keeping
 * the next due time in ApplicationSettings. startScheduling starts the service with a
 * schedule-only flag. onStartCommand then reads the message from FsmsUpdateInformation and does
 * one of three things: opens its URL in a browser, shows the notification and sets a new alarm, or
 * only sets a new alarm. computeDelay works out how long to wait from the message dates, the
 * notify time, the frequency and the stored next date. setAlarm restarts this service after that
 * wait and saves the new due time.
 */
package com.telteno.promotionmessage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.Time;

import com.telteno.common.DateUtils;
import com.telteno.common.NotificationHandler;
import com.telteno.common.TimeSpanUnit;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Calendar;
import java.util.Date;

//Service coordinating the Promotion Messages functionality

public class PromotionService extends Service
{
    @Override
    public void onCreate()
    {
    }

    /**
     * Only sends a start request with scheduleOnly set to true. Because no launch URL is attached,
     * the next onStartCommand sets an alarm without showing anything.
     */
    synchronized public static void startScheduling(
            final MobileSecurityApplication application)
    {
        final Intent promotionService = new Intent(application,
                PromotionService.class);
        promotionService.putExtra(
                "com.telteno.promotionmessage.notify.scheduleOnly", true);
        application.startService(promotionService);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId)
    {
        super.onStartCommand(intent, flags, startId);

        final ApplicationSettings appSettings = ApplicationSettings.getInstance();
        // When promotions are disabled the service stops at once. No alarm is set, so no further
        // notifications follow.
        if (appSettings.isPromotionDisabled())
        {
            this.stopSelf(startId);
            return START_STICKY;
        }

        // The system passes a null intent when it restarts a sticky service. There is nothing to
        // act on, so the service stops.
        if (intent == null)
        {
            this.stopSelf(startId);
            return START_STICKY;
        }

        final FsmsUpdateInformation updateInfo = FsmsUpdateInformation
                .getInstance(this);
        final PromotionMessage message = updateInfo.getPromotionMessage();
        final String launchUrl = intent
                .getStringExtra("com.telteno.promotionmessage.notify.launchUrl");
        final boolean scheduleOnly = intent.getBooleanExtra(
                "com.telteno.promotionmessage.notify.scheduleOnly", false);

        if (message != null)
        {
            // The launch URL must exactly match the current message's URL. Any other URL falls
            // through to the branches below.
            if ((launchUrl != null) && launchUrl.equals(message.url.toString()))
            {
                final Intent browserIntent = new Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse(launchUrl));
                browserIntent
                        .addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getApplicationContext().startActivity(browserIntent);
                // Setting the next date back to epoch 0 makes computeDelay treat the message as
                // never notified on its next run.
                appSettings.setNextPromotionNotificationDate(new Date(0));
                appSettings.setPromotionUrlOpened(true);
            }
            else if (!scheduleOnly)
            {
                final NotificationHandler notificationHandler = new NotificationHandler(
                        MobileSecurityApplication.getInstance());
                // Any earlier notification with the same id is cancelled, then a new one is shown
                // with the message text and URL as arguments.
                notificationHandler.notificationManager.cancel(-18);
                notificationHandler.show(-18,
                        new Object[] { message.content, message.url.toString() });
                long delay = 0;
                if (message != null)
                {
                    delay = PromotionService.computeDelay(message);
                    // A delay of -1 (after the end date) or 0 sets no alarm, so notifications for
                    // this message stop.
                    if (delay > 0)
                    {
                        PromotionService.setAlarm(this, delay);
                    }
                }
            }
            else
            {
                long delay = 0;
                if (message != null)
                {
                    delay = PromotionService.computeDelay(message);
                    if (delay > 0)
                    {
                        PromotionService.setAlarm(this, delay);
                    }
                }
            }
        }

        this.stopSelf(startId);
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent arg)
    {
        return null;
    }

    private static boolean setAlarm(final PromotionService service,
            final long delay)
    {
        final AlarmManager am = (AlarmManager) service
                .getSystemService(Context.ALARM_SERVICE);
        // The alarm intent has no extras. When it fires, launchUrl is null and scheduleOnly is
        // false, so onStartCommand shows the notification and schedules the next one.
        // FLAG_CANCEL_CURRENT replaces any earlier pending alarm for this service.
        final PendingIntent pendingService = PendingIntent.getService(service,
                0, new Intent(service, PromotionService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        if ((am != null) && (pendingService != null))
        {
            // The due time is saved as a wall-clock date. computeDelay later reads it as next.
            final long alarm = Calendar.getInstance().getTimeInMillis() + delay;
            am.set(AlarmManager.RTC, alarm, pendingService);
            ApplicationSettings.getInstance().setNextPromotionNotificationDate(new Date(alarm));

            return true;
        }

        return false;
    }

    // return -1 if the message won't be displayed again
    private static long computeDelay(final PromotionMessage msg)
    {
        final Calendar now = Calendar.getInstance();
        final Time ptime = msg.notifyTime;
        final long current = now.getTime().getTime();
        int days = 0;
        // next is 0 when no notification is pending, for example right after the URL was opened.
        final long next = ApplicationSettings.getInstance().getNextPromotionNotificationDate().getTime();
        // Before the start date, days is the span from the start of today until the start date in
        // whole days, as given by TimeSpanUnit.scale with 86,400,000 ms per day.
        if (current < msg.startDate.getTime())
        {
            final Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            days = (int) TimeSpanUnit.scale(1, 24 * 3600 * 1000,
                    DateUtils.diffSpan(msg.startDate, today.getTime()).milliseconds);
        }
        else
        {
            // check to be done if there was no notification for that message
            // yet
            if (next == 0)
            {
                // if the notification time today is less than two minutes
                // away or already past, reschedule for tomorrow
                if (now.get(Calendar.HOUR_OF_DAY) * 100
                        + now.get(Calendar.MINUTE) + 2 > ptime.hour * 100
                        + ptime.minute)
                {
                    // Example: at 15:09 with a notify time of 15:10, 1509 + 2 = 1511 is greater
                    // than 1510, so days becomes 1 and the notification moves to tomorrow.
                    days++;
                }
            }
            else
            {
                if (next > current)
                {
                    // A pending notification that is still in the future is kept, and the time
                    // left is returned without checking the end date.
                    return next - current;
                }
                // Once the stored time has passed, the next notification moves frequency days
                // ahead. For example, frequency 3 on a Monday gives Thursday at the notify time.
                days += msg.frequency;
            }
        }

        final Calendar nextNotify = Calendar.getInstance();
        // Calendar.add rolls over into the next month and year, so days = 3 on 30 January gives 2
        // February, before the hour and minute are set to the notify time.
        nextNotify.add(Calendar.DATE, days);
        nextNotify.set(Calendar.HOUR_OF_DAY, ptime.hour);
        nextNotify.set(Calendar.MINUTE, ptime.minute);
        nextNotify.set(Calendar.SECOND, 0);
        nextNotify.set(Calendar.MILLISECOND, 0);
        // A time after msg.endDate gives -1, which onStartCommand treats like any other delay that
        // is not positive.
        if (nextNotify.getTime().getTime() > msg.endDate.getTime())
        {
            return -1;
        }
        else
        {
            return nextNotify.getTime().getTime() - System.currentTimeMillis();
        }
    }
}
