package com.telteno.core;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.updater.UpdateScheduler;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class SubscriptionCheckScheduler extends UpdateScheduler
{
    private final Random random;

    public SubscriptionCheckScheduler()
    {
        // Seeded from the clock so devices spread their checks differently.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Milliseconds until the next subscription check; negative when the stored next check date has
     * already passed.
     */
    @Override
    public final long getDelayMillis()
    {
        Calendar calendar;
        Date firstDate;
        Date nextCheckDate;
        int checkInterval;

        checkInterval = this.application.getResources().getInteger(R.integer.subscription_check_interval_mins);
        if (checkInterval == 0)
        {
            // If no minute interval is set, use daily interval.
            checkInterval = 24 * 60 * this.application.getResources().getInteger(R.integer.subscription_check_interval_days);
        }

        calendar = Calendar.getInstance();
        firstDate = ApplicationSettings.getInstance().getFirstDate();
        nextCheckDate = ApplicationSettings.getInstance().getNextCheckDate();
        // Without both stored dates the check is scheduled one interval from now.
        if ((firstDate.getTime() == 0) || (nextCheckDate.getTime() == 0))
        {
            long curTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, checkInterval);
            if (firstDate.getTime() != 0)
            {
                // Spread the check randomly from three hours before to six hours after the scheduled time.
                if (this.application.getResources().getBoolean(R.bool.trial_check_enabled))
                {
                    // 0..32399 seconds shifted back three hours gives an offset from -3 h up to
                    // just under +6 h.
                    int randomSeconds = random.nextInt(60*60*9);
                    calendar.add(Calendar.HOUR_OF_DAY, -3);
                    calendar.add(Calendar.SECOND, randomSeconds);
                }
            }
            long diff = calendar.getTime().getTime() - curTime;
            return diff;
        }
        else
        {
            return nextCheckDate.getTime() - calendar.getTime().getTime();
        }
    }
}
