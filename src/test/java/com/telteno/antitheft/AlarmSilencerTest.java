package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.ui.FinderAlarmSilencerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The alarm silencer of Finder: a touch stops the alarm, and an "alarm stopped" start closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSilencerTest {

    @Test
    public void touchStopsTheAlarmAndAStoppedAlarmClosesTheSilencer() {
        ActivityController<FinderAlarmSilencerActivity> silencer = Robolectric.buildActivity(FinderAlarmSilencerActivity.class).setup();
        long now = SystemClock.uptimeMillis();
        silencer.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));

        Intent stop;
        do {
            stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!RemoteATService.class.getName().equals(stop.getComponent().getClassName()));
        assertEquals("com.telteno.ms.remote.at.ALARM_OFF", stop.getAction());
        assertEquals("0", stop.getStringExtra("extra.at.extra"));

        silencer.newIntent(new Intent().putExtra("alarm_stopped", true));
        assertTrue(silencer.get().isFinishing());
    }
}
