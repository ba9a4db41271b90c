package com.telteno.activitymonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telteno.applicationcontrol.IApplicationControl.AccessMode;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.Screens;
import com.telteno.ms.ui.PasswordVerificationActivity;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

/** Without the accessibility service, the polling ActivityMonitor sees the blocked application. */
@RunWith(RobolectricTestRunner.class)
public class PollingMonitorJobTest {

    @Test
    public void withoutAccessibilityThePollingMonitorSeesTheBlockedApp() throws Exception {
        Application app = PcSeed.enable();
        RuntimeEngine.getInstance().getApplicationControl().setAccessMode(PcSeed.GAME, AccessMode.BlockAlways);
        shadowOf(app).clearNextStartedActivities();
        Interception.startServices(app);
        // the game comes to the front; the monitor looks once a second
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(PcSeed.GAME).setClass(PcSeed.GAME + ".Main")
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        Intent blockScreen = null;
        for (int i = 0; i < 50 && blockScreen == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
            Screens.settle();
            blockScreen = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(PasswordVerificationActivity.class.getName(), blockScreen.getComponent().getClassName());
        assertEquals(PcSeed.GAME, blockScreen.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME"));
    }
}
