package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.telteno.antitheft.AntiTheftSettings.AntiTheftCommand;
import com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.FinderAlarmSilencerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.EnumSet;

/**
 * Finder's commands as its page leaves them: a command turned off is ignored; locate answers with
 * the position, the alarm sounds until its silencer is touched, lock locks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FinderBuild.class)
public class FinderCommandsTest {
    private static final String SERVER_NUMBER = "+4900002";

    @Rule
    public final AntiTheftHost host = new AntiTheftHost();

    @Before
    public void setUp() throws Exception {
        host.licensed();
        // what safe login leaves (SafeloginActivity), and the device administrator the lock switch asks for
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE,
                FsmsUpdateInformation.getInstance(host.app).getLicenseKey());
        host.policy.setActiveAdmin(new ComponentName(host.app, OnDeviceAdminActionReceiver.class));
        host.policy.setActivePasswordSufficient(true);
        host.settle();
        host.app.onCreate();
        host.settle();
    }

    @Test
    public void enabledCommandsRunAndTheSilencerStopsTheAlarm() throws Exception {
        AntiTheftSettings settings = AntiTheft.getInstance().getSettings();
        settings.updateEnabledCommands(EnumSet.of(AntiTheftCommand.COMMAND_ALARM), false);
        host.receiveSms(SERVER_NUMBER, host.adminCommand("ALRM", "1"));
        assertFalse(host.await(host.alarmStarted(-1)));

        settings.updateEnabledCommands(EnumSet.of(AntiTheftCommand.COMMAND_ALARM), true);
        host.receiveSms(SERVER_NUMBER, host.adminCommand("ALRM", "2"));
        assertTrue(host.await(host.alarmStarted(-1)));
        Intent shown = shadowOf(host.app).getNextStartedActivity();
        assertEquals(FinderAlarmSilencerActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<FinderAlarmSilencerActivity> silencer = Robolectric.buildActivity(FinderAlarmSilencerActivity.class, shown).setup();
        long now = SystemClock.uptimeMillis();
        silencer.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(host.await(host.alarmStarted(0)));
        silencer.newIntent(shadowOf(host.app).getNextStartedActivity());
        assertTrue(silencer.get().isFinishing());

        host.receiveSms(SERVER_NUMBER, host.adminCommand("LOCA", "3"));
        host.reportPosition(host.repliesReceived(2));
        assertTrue(host.reply(1), host.reply(1).endsWith(";3;60.170000;24.940000;0.000000;1"));

        host.receiveSms(SERVER_NUMBER, host.adminCommand("LOCK", "4"));
        assertTrue(host.await(host.locked()));
    }
}
