package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.telteno.ms.engine.OnSimStateChangedReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * A new SIM while anti-theft is on.
 */
@RunWith(RobolectricTestRunner.class)
public class SimChangeTest {
    @Rule
    public final AntiTheftHost host = new AntiTheftHost();

    @Before
    public void setUp() throws Exception {
        host.armed();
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
        assertTrue(host.deliverToEnabledReceiver(OnSimStateChangedReceiver.class, loaded));

        assertTrue(host.await(host.smsSentTo(AntiTheftHost.TRUSTED)));
        assertEquals(host.app.getString(com.telteno.ms.R.string.administrator_id_message), host.lastSmsText());
        assertTrue(host.await(host.locked()));
    }
}
