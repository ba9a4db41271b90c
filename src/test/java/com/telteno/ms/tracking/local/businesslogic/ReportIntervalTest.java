package com.telteno.ms.tracking.local.businesslogic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telteno.core.FClock;
import com.telteno.ms.engine.MobileSecurityApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportIntervalTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void tearDown() {
        FClock.getInstance().fixedTime = -1000L;
    }

    @Test
    public void reportIsPendingOnceTheIntervalHasPassedUntilTheNextOneStarts() {
        LocalStatsBusinessLogicImpl stats = new LocalStatsBusinessLogicImpl(MobileSecurityApplication.getInstance(), 30);
        final long now = System.currentTimeMillis();
        FClock.getInstance().fixedTime = now;
        stats.reset();
        FClock.getInstance().fixedTime = now + 29 * DAY;
        assertFalse(stats.isPending());
        FClock.getInstance().fixedTime = now + 31 * DAY;
        assertTrue(stats.isPending());
        // opening the report starts the next interval
        stats.reset();
        assertFalse(stats.isPending());

        LocalStatsBusinessLogicImpl off = new LocalStatsBusinessLogicImpl(MobileSecurityApplication.getInstance(), 0);
        assertFalse(off.isPending());
    }
}
