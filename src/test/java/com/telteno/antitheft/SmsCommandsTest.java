package com.telteno.antitheft;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telteno.antitheft.receiver.OnKeyguardGoneReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SMS user commands #CMD#code[#arg] with the right and a wrong security code.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandsTest {
    @Rule
    public final AntiTheftHost host = new AntiTheftHost();

    @Before
    public void setUp() throws Exception {
        host.armed();
    }

    @Test
    public void userSmsCommandsRunOnlyWithTheSecurityCode() throws Exception {
        host.receiveSms(AntiTheftHost.OWNER, "#lock#9999");
        assertFalse(host.await(host.locked()));
        assertNull(host.sms.getLastSentMultipartTextMessageParams());

        // lock: the device locks and answers with its position
        host.receiveSms(AntiTheftHost.OWNER, "#lock#" + AntiTheftHost.CODE);
        assertTrue(host.await(host.locked()));
        host.reportPosition(host.smsSentTo(AntiTheftHost.OWNER));
        assertTrue(host.lastSmsText(), host.lastSmsText().contains("maps?q=loc:60.17000,24.94000"));

        host.sms.clearLastSentMultipartTextMessageParams();
        host.receiveSms(AntiTheftHost.OWNER, "#locate#" + AntiTheftHost.CODE);
        host.reportPosition(host.smsSentTo(AntiTheftHost.OWNER));
        assertTrue(host.lastSmsText(), host.lastSmsText().contains("maps?q=loc:60.17000,24.94000"));

        host.receiveSms(AntiTheftHost.OWNER, "#alarm#" + AntiTheftHost.CODE + "#2");
        assertTrue(host.await(host.alarmStarted(2)));

        // zero repetitions is a lock: once the owner has unlocked, the device locks again
        shadowOf(host.keyguard).setKeyguardLocked(false);
        assertTrue(host.deliverToEnabledReceiver(OnKeyguardGoneReceiver.class, new Intent(Intent.ACTION_USER_PRESENT)));
        host.receiveSms(AntiTheftHost.OWNER, "#alarm#" + AntiTheftHost.CODE + "#0");
        assertTrue(host.await(host.locked()));

        host.receiveSms(AntiTheftHost.OWNER, "#wipe#" + AntiTheftHost.CODE);
        assertTrue(host.await(host.wiped()));
    }
}
