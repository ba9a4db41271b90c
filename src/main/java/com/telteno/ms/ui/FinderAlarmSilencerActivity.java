/*
 * Silences the sound alarm through the anti-theft sound alarm feature whenever the user touches
 * the screen, presses a key, turns the screen on, unlocks the device or uses a media button. The
 * activity closes itself when an incoming intent carries the alarm_stopped extra set to true.
 */
package com.telteno.ms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.telteno.antitheft.AntiTheft;
import com.telteno.ms.tracking.TrackableActivity;

public class FinderAlarmSilencerActivity extends TrackableActivity {

    /**
     * Registered in onCreate for screen-on, user-present and media-button broadcasts; any of them
     * stops the alarm.
     */
    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            AntiTheft.getInstance().getSoundAlarmFeature().stopAlarm();
        }

    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not end onCreate early, so the receiver is still registered and is later
        // unregistered in onDestroy.
        if (getIntent().getBooleanExtra("alarm_stopped", false)) {
            finish();
        }
        UiHelper.setOrientationForConfiguration(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        // Registered on the application context, so onDestroy must unregister it from that same
        // context.
        getApplicationContext().registerReceiver(alarmReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(alarmReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only the press-down stops the alarm and consumes the event; other actions reach the
        // superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AntiTheft.getInstance().getSoundAlarmFeature().stopAlarm();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            AntiTheft.getInstance().getSoundAlarmFeature().stopAlarm();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so its alarm_stopped extra is the one
        // checked.
        setIntent(intent);
        if(getIntent().getBooleanExtra("alarm_stopped", false)) {
            finish();
        }
    }

}
