package com.telteno.updater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.common.Utility;
import com.telteno.core.NetworkStateChangeReceiver;
import com.telteno.core.SubscriptionCheckScheduler;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Calendar;

/**
 * Class that handles the alarms for scheduling product updates.
 */
public abstract class UpdateScheduler {
    private static SubscriptionCheckScheduler subscriptionCheckScheduler = new SubscriptionCheckScheduler();

    /**
     * Every caller gets this single shared scheduler instance.
     */
    public static synchronized SubscriptionCheckScheduler getSubscriptionCheckScheduler() {
        return subscriptionCheckScheduler;
    }

    public final MobileSecurityApplication application = MobileSecurityApplication.getInstance();

    /**
     * Service type passed to {@link UpdaterService} when the alarm fires.
     */
    private int variable = 1;

    /**
     * Returns the amount of time in milliseconds before next update attempt should be done.
     */
    public abstract long getDelayMillis();

    /**
     * Schedules new product update, delay defines the time left
     * (in milliseconds) until next activation.
     *
     * @param delay the delay in milliseconds until next update(or subscription check) attempt.
     * @return true if scheduling was successful, false if not.
     */
    public final boolean scheduleUpdate(final long delay) {
        boolean result = false;

        // define alarm delivery message
        final Intent    msg    = new Intent(application, UpdaterService.class);
        // 1 is the same value as UpdaterService.UPDATE_BACKEND_SERVICE, so the alarm starts a
        // backend update run.
        msg.putExtra(UpdaterService.INTENT_KEY_SERVICETYPE, this.variable);

        // pack message
        final PendingIntent job = PendingIntent.getService(application, 0, msg, PendingIntent.FLAG_CANCEL_CURRENT);

        // schedule update
        final AlarmManager m = (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);
        if (m != null && job != null) {
            final long when       = Calendar.getInstance().getTimeInMillis() + delay;

            // RTC uses wall-clock time and does not wake the device. The alarm is delivered at the
            // next wake-up after "when".
            m.set(AlarmManager.RTC, when, job);

            // store time of next update
            ApplicationSettings.getInstance().setNextUpdateTime(when);

            // turn the network state change receiver off
            Utility.setComponentEnabledForClass(application, NetworkStateChangeReceiver.class, false);

            result = true;
        }

        return result;
    }
}
