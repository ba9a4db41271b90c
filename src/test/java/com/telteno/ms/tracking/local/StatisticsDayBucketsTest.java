package com.telteno.ms.tracking.local;

import static org.junit.Assert.assertEquals;

import com.telteno.ms.engine.MobileSecurityApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StatisticsDayBucketsTest {

    /** Noon of the day the given number of days before today. */
    private static long noonDaysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTimeInMillis();
    }

    private static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 1);
        return c.getTimeInMillis();
    }

    @Test
    public void itemsLandInTheBucketOfTheirDayAndOldOnesAreLeftOut() {
        StatisticsManager manager = new StatisticsManager(MobileSecurityApplication.getInstance());
        manager.addItem(new StatisticsItem(startOfToday(), 11));
        manager.addItem(new StatisticsItem(noonDaysAgo(1), 11));
        manager.addItem(new StatisticsItem(noonDaysAgo(1), 11));
        manager.addItem(new StatisticsItem(noonDaysAgo(29), 32));
        manager.addItem(new StatisticsItem(noonDaysAgo(30), 11));
        // a privacy rating of 3 counts as a detection and an infection, a lower one as a detection
        manager.addItem(new StatisticsItem(startOfToday(), 33, 3, null, null));
        manager.addItem(new StatisticsItem(startOfToday(), 33, 1, null, null));

        IStatistics stats = manager.getStatistics();
        BpDayResult[] bp = stats.getBpResults();
        AvDayResult[] av = stats.getAvResults();
        assertEquals(30, bp.length);
        assertEquals(1, bp[29].blockedPageCount);
        assertEquals(2, bp[28].blockedPageCount);
        assertEquals(1, bp[0].safeBrowsingCount);
        int blocked = 0;
        for (BpDayResult day : bp) {
            blocked += day.blockedPageCount;
        }
        assertEquals(3, blocked);
        assertEquals(2, av[29].detectionCount);
        assertEquals(1, av[29].infectionCount);
    }
}
