package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.telteno.ms.engine.OnSimStateChangedReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;

/**
 * A new SIM while anti-theft is on; an alert SMS the radio keeps failing goes out again when the
 * fallback alarm fires.
 */
@RunWith(RobolectricTestRunner.class)
public class SimChangeTest {
    @Rule
    public final AntiTheftHost host = new AntiTheftHost();

    @Before
    public void setUp() throws Exception {
        host.armed();
    }

    /** The program's next SMS after the given one, waited for up to 5 s; null if none. */
    private ShadowSmsManager.TextMultipartParams smsAfter(ShadowSmsManager.TextMultipartParams previous) throws InterruptedException {
        for (int i = 0; i < 500 && host.sms.getLastSentMultipartTextMessageParams() == previous; i++)
            Thread.sleep(10);
        ShadowSmsManager.TextMultipartParams last = host.sms.getLastSentMultipartTextMessageParams();
        return last == previous ? null : last;
    }

    @Test
    public void anotherSimAlertsTheTrustedNumberAndLocks() throws Exception {
        AntiTheft.getInstance().getSettings().setSmsAlertNumber(AntiTheftHost.TRUSTED);
        Intent loaded = new Intent("android.intent.action.SIM_STATE_CHANGED");
        loaded.putExtra("ss", "LOADED");
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
        // the owner's SIM, then another one
        telephony.setSubscriberId("244050000000001");
        assertTrue(host.deliverToEnabledReceiver(OnSimStateChangedReceiver.class, loaded));
        assertFalse(host.await(host.smsSentTo(AntiTheftHost.TRUSTED)));
        telephony.setSubscriberId("244050000000002");
        // delivered as the system does, without the host's settling, which reports SMS as sent
        new OnSimStateChangedReceiver().onReceive(host.app, loaded);
        host.runStartedServices();

        // the radio fails the alert SMS and each of its four retries
        ShadowSmsManager.TextMultipartParams alert = null;
        for (int i = 0; i < 5; i++) {
            alert = smsAfter(alert);
            assertEquals(AntiTheftHost.TRUSTED, alert.getDestinationAddress());
            alert.getSentIntents().get(0).send(host.app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertNull(smsAfter(alert));
        // the fallback alarm starts the alert again
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm fallback = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.operation != null && new ComponentName(host.app, SimChangedAlertService.class)
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent()))
                fallback = alarm;
        alarms.fireAlarm(fallback);
        host.runStartedServices();

        assertNotNull(smsAfter(alert));
        assertEquals(host.app.getString(com.telteno.ms.R.string.administrator_id_message), host.lastSmsText());
        assertTrue(host.await(host.locked()));
    }
}
