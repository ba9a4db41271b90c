package com.telteno.antispam;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/** A ringing call from a blocked number is ended and logged; another number rings on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallBlockingTest.EndCallRecorder.class)
public class IncomingCallBlockingTest {
    /** The device's telecom service: counts the calls it was asked to end. */
    @Implements(TelecomManager.class)
    public static class EndCallRecorder extends ShadowTelecomManager {
        static int endedCalls;

        @Implementation
        @Override
        public boolean endCall() {
            endedCalls++;
            return true;
        }
    }

    @Test
    public void ringingCallFromBlockedNumberIsEndedAndLogged() throws Exception {
        Application app = CallBlockerOn.start();
        IncomingCallReceiver receiver = new IncomingCallReceiver();

        receiver.onReceive(app, ringing("0401234567"));
        assertEquals(1, EndCallRecorder.endedCalls);
        for (int i = 0; i < 100 && CallBlockerOn.newestCall(app) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(CallBlockerOn.BLOCKED + "|Pest|1", CallBlockerOn.newestCall(app));

        receiver.onReceive(app, ringing("+358409999999"));
        assertEquals(1, EndCallRecorder.endedCalls);
    }

    private static Intent ringing(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }
}
