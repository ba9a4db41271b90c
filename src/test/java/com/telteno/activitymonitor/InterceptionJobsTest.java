package com.telteno.activitymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.telteno.applicationcontrol.ApplicationControl;
import com.telteno.applicationcontrol.IApplicationControl.AccessMode;
import com.telteno.core.FClock;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.ui.ParentalControlApplicationListActivity;
import com.telteno.ms.ui.ParentalControlSetDailyLimitActivity;
import com.telteno.ms.ui.PasswordVerificationActivity;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Calendar;

/**
 * Application control through the interception chain: the accessibility service reports the
 * front application, the interception manager asks its blockers, ActivityControlService puts the
 * block screen (PasswordVerificationActivity) in front.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InterceptionJobsTest {

    private Application app;
    private FsAccessibilityService accessibility;

    @After
    public void tearDown() {
        FClock.getInstance().fixedTime = -1000L;
    }

    /** Starts the services parental control started, with the accessibility service on. */
    private void startMonitoring() throws Exception {
        FsAccessibility.writeAccessibilityFlag(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, FsAccessibilityService.class).flattenToString());
        startServices();
        accessibility = Robolectric.setupService(FsAccessibilityService.class);
        Screens.settle();
        shadowOf(app).clearNextStartedActivities();
    }

    private void startServices() throws Exception {
        ActivityInterceptionService interception = Robolectric.setupService(ActivityInterceptionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ActivityInterceptionService.class), interception.onBind(null));
        ServiceController<ActivityControlService> control = Robolectric.buildService(ActivityControlService.class).create();
        Intent started;
        int id = 0;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (ActivityControlService.class.getName().equals(started.getComponent().getClassName())) {
                control.withIntent(started).startCommand(0, ++id);
            }
        }
        Screens.settle();
    }

    /** The accessibility service reports the application's window; returns the screen started. */
    private Intent comesToFront(String packageName) throws Exception {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        accessibility.onAccessibilityEvent(event);
        Screens.settle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static int rowOf(ListView list, String packageName) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof com.telteno.ms.ui.IconCheckBoxListAdapter.AppControlListItem
                    && packageName.equals(((com.telteno.ms.ui.IconCheckBoxListAdapter.AppControlListItem) item).packageName)) {
                return i;
            }
        }
        throw new AssertionError(packageName + " not listed");
    }

    @Test
    public void appBlockedInTheListIsReplacedByTheBlockScreenAndAnAllowedAppIsLeftAlone() throws Exception {
        app = PcSeed.enable();
        ParentalControlApplicationListActivity listScreen =
                Robolectric.buildActivity(ParentalControlApplicationListActivity.class).setup().get();
        Screens.settle();
        ListView list = (ListView) listScreen.findViewById(R.id.pcrbps_list);
        int row = rowOf(list, PcSeed.GAME);
        list.performItemClick(list.getChildAt(row), row, row);
        Screens.save(listScreen, "pc-application-list");
        ApplicationControl appControl = RuntimeEngine.getInstance().getApplicationControl();
        assertEquals(AccessMode.BlockAlways, appControl.getAccessMode(PcSeed.GAME));

        startMonitoring();
        Intent blockScreen = comesToFront(PcSeed.GAME);
        assertEquals(PasswordVerificationActivity.class.getName(), blockScreen.getComponent().getClassName());
        assertEquals(PcSeed.GAME, blockScreen.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME"));
        assertNull(comesToFront(PcSeed.READER));
    }

    @Test
    public void withoutAccessibilityThePollingMonitorSeesTheBlockedApp() throws Exception {
        app = PcSeed.enable();
        RuntimeEngine.getInstance().getApplicationControl().setAccessMode(PcSeed.GAME, AccessMode.BlockAlways);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(PcSeed.GAME).setClass(PcSeed.GAME + ".Main")
                .setTimeStamp(System.currentTimeMillis() - 1000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        shadowOf(app).clearNextStartedActivities();
        startServices();
        Intent blockScreen = null;
        for (int i = 0; i < 100 && blockScreen == null; i++) {
            Thread.sleep(20);
            Screens.settle();
            blockScreen = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(PasswordVerificationActivity.class.getName(), blockScreen.getComponent().getClassName());
        assertEquals(PcSeed.GAME, blockScreen.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME"));
    }

    @Test
    public void usedUpDailyLimitBlocksWithTheTimeUsageDialogAndAddMoreTimeGivesTheChosenTime() throws Exception {
        app = PcSeed.enable();
        ApplicationControl appControl = RuntimeEngine.getInstance().getApplicationControl();
        appControl.setAccessMode(PcSeed.GAME, AccessMode.AllowWithTimeLimits);
        appControl.checkAccess(true);
        // one hour a day, every day
        ActivityController<ParentalControlSetDailyLimitActivity> limitScreen =
                Robolectric.buildActivity(ParentalControlSetDailyLimitActivity.class).setup();
        ((SeekBar) limitScreen.get().findViewById(R.id.pc_edit_time_limit_seek_bar)).setProgress(1);
        limitScreen.get().findViewById(R.id.ok_button).performClick();
        limitScreen.pause().stop().destroy();
        assertEquals(3600000, appControl.getDayLimits(Calendar.WEDNESDAY).dailyLimit);

        startMonitoring();
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 10);
        now.set(Calendar.MINUTE, 0);
        FClock.getInstance().fixedTime = now.getTimeInMillis();
        assertNull(comesToFront(PcSeed.GAME));
        FClock.getInstance().fixedTime += 61 * 60000L;
        Intent blockScreen = comesToFront(PcSeed.GAME);
        assertEquals(PasswordVerificationActivity.class.getName(), blockScreen.getComponent().getClassName());

        FragmentActivity gate = Robolectric.buildActivity(PasswordVerificationActivity.class, blockScreen).setup().get();
        Screens.settle();
        DialogFragment usage = (DialogFragment) gate.getSupportFragmentManager().findFragmentByTag("pwdVerAct.blocked_by_time_usage");
        Screens.save(gate, "pc-blocked-by-time-usage");
        usage.getView().findViewById(R.id.add_time_button).performClick();
        Screens.settle();
        PcSeed.enterInDialog(PcSeed.CODE);
        DialogFragment addTime = (DialogFragment) gate.getSupportFragmentManager().findFragmentByTag("pwdVerAct.add_more_time");
        ((NumberPicker) addTime.getView().findViewById(R.id.minutes_picker)).setValue(2);
        addTime.getView().findViewById(R.id.positive_button).performClick();
        Screens.settle();

        assertEquals(30 * 60000, appControl.getUsedTime());
        Intent result = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("telteno.CustomBroadcastIntent.password_verification_success", result.getAction());
        assertTrue(gate.isFinishing());
        // the blocked application is started again
        assertEquals(PcSeed.GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertNull(comesToFront(PcSeed.GAME));
    }
}
