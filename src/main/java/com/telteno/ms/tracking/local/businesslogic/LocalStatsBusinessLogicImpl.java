package com.telteno.ms.tracking.local.businesslogic;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteno.core.FClock;
import com.telteno.ms.engine.MobileSecurityApplication;

public class LocalStatsBusinessLogicImpl implements LocalStatsBusinessLogic {

    private final int intervalDays;
    private MobileSecurityApplication application;

    public LocalStatsBusinessLogicImpl(MobileSecurityApplication application, int localStatsHistoryDays) {
        this.application = application;
        this.intervalDays = localStatsHistoryDays;
    }

    /**
     * Marks the start of the reporting interval. The interval duration is given in days to the constructor.
     */
    @Override
    public final synchronized void scheduleExpiry() {
        // An interval of zero days disables expiry: nothing is written here and isExpired always
        // returns false.
        int intervalDays = this.intervalDays;
        if (intervalDays != 0) {
            // The 24L keeps the product in long arithmetic. For example, 30 days gives
            // 2,592,000,000 ms, which is above the int maximum of 2,147,483,647.
            long intervalMillis = intervalDays * 24L * 60 * 60 * 1000L;
            FClock clock = FClock.getInstance();
            // -1000 means that no fixed time is set on the clock
            long expiration = (clock.fixedTime == -1000L ? System.currentTimeMillis() : clock.fixedTime) + intervalMillis;
            SharedPreferences prefs = application.getSharedPreferences("xxxxx007", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The stored value is 0 when never scheduled (the read default), -1 once marked
            // expired, and otherwise an expiry time in epoch milliseconds.
            editor.putLong("c0", expiration);
            editor.commit();
        }
    }

    /**
     * @return true if the reporting interval has expired and has not yet been marked expired. It is caller's
     * resposibility to schedule the next expiration (i.e. start the next interval) if any.
     */
    @Override
    public final synchronized boolean isExpired() {
        if (intervalDays == 0) {
            // No expiration to catch
            return false;
        }
        final SharedPreferences prefs = application.getSharedPreferences("xxxxx007", Context.MODE_PRIVATE);
        final long exp = prefs.getLong("c0", 0);
        final FClock clock = FClock.getInstance();
        final long curTime = clock.fixedTime == -1000L ? System.currentTimeMillis() : clock.fixedTime;
        // Both 0 and -1 are always below the current time, so they must be excluded explicitly for
        // those states not to count as expired.
        return exp < curTime && exp != 0 && exp != -1;
    }

    /**
     * Marks the interval to have expired once its expiration time has passed.
     */
    @Override
    public final synchronized void markExpired() {
        final SharedPreferences prefs = application.getSharedPreferences("xxxxx007", Context.MODE_PRIVATE);
        final long exp = prefs.getLong("c0", 0);
        final FClock clock = FClock.getInstance();
        final long curTime = clock.fixedTime == -1000L ? System.currentTimeMillis() : clock.fixedTime;
        // An already marked value of -1 also passes this test and is rewritten with the same
        // value.
        if (exp < curTime && exp != 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("c0", -1);
            editor.commit();
        }
    }


    /**
     * Makes sure the reporting interval is scheduled, i.e. starts one if not yet scheduled.
     */
    @Override
    public final void ensureScheduled() {
        final SharedPreferences prefs = application.getSharedPreferences("xxxxx007", Context.MODE_PRIVATE);
        // Only the never-scheduled state 0 starts an interval here. A value marked -1 waits for an
        // explicit scheduleExpiry call.
        if (prefs.getLong("c0", 0) == 0) {
            scheduleExpiry();
        }
    }

    /**
     * @return true if the reporting runs at all, i.e. the interval is not zero days.
     */
    public final boolean isEnabled() {
        return intervalDays != 0;
    }

    /**
     * @return true if the report of the ended interval waits to be shown.
     */
    public final boolean isPending() {
        return isExpired();
    }

    /**
     * @return true if the ongoing notification of a waiting report is to be shown.
     */
    public final boolean isAdminEnabled() {
        return isExpired();
    }

    /**
     * Starts the next reporting interval (after the report was opened, or after an update).
     */
    public final void reset() {
        scheduleExpiry();
    }
}
