package com.telteno.activitymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.telteno.applicationcontrol.ApplicationControl;
import com.telteno.applicationcontrol.IApplicationControl.AccessMode;
import com.telteno.core.FClock;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.ui.ParentalControlSetDailyLimitActivity;
import com.telteno.ms.ui.PasswordVerificationActivity;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

/**
 * A time-limited application past the daily limit gets the time-usage dialog; "add more time"
 * with the code gives the chosen minutes and starts the application again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyLimitJobTest {

    @After
    public void tearDown() {
        FClock.getInstance().fixedTime = -1000L;
    }

    @Test
    public void usedUpDailyLimitBlocksWithTheTimeUsageDialogAndAddMoreTimeGivesTheChosenTime() throws Exception {
        Application app = PcSeed.enable();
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

        FsAccessibilityService accessibility = Interception.startWithAccessibility(app);
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 10);
        now.set(Calendar.MINUTE, 0);
        FClock.getInstance().fixedTime = now.getTimeInMillis();
        assertNull(Interception.comesToFront(app, accessibility, PcSeed.GAME));
        FClock.getInstance().fixedTime += 61 * 60000L;
        Intent blockScreen = Interception.comesToFront(app, accessibility, PcSeed.GAME);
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
        assertNull(Interception.comesToFront(app, accessibility, PcSeed.GAME));
    }
}
