package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.telteno.ms.engine.OnSimStateChangedReceiver;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.servers.AntiTheftReplyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * A new SIM while anti-theft is on.
 */
@RunWith(RobolectricTestRunner.class)
public class SimChangeTest {
    private static final String SERVER_NUMBER = "+4900002";

    private AntiTheftHost host;
    private KeyguardManager keyguard;
    private ShadowDevicePolicyManager policy;
    private ShadowSmsManager sms;

    @Before
    public void setUp() throws Exception {
        host = new AntiTheftHost().armed();
        keyguard = (KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE);
        policy = shadowOf((DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE));
        sms = shadowOf(SmsManager.getDefault());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Callable<Boolean> smsSentTo(final String number) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sms.getLastSentMultipartTextMessageParams() != null
                        && number.equals(sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
            }
        };
    }

    private String lastSmsText() {
        StringBuilder text = new StringBuilder();
        for (String part : sms.getLastSentMultipartTextMessageParams().getParts())
            text.append(part);
        return text.toString();
    }

    private Callable<Boolean> locked() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return keyguard.isKeyguardLocked();
            }
        };
    }

    private Callable<Boolean> wiped() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return policy.getWipeCalledTimes() == 1;
            }
        };
    }

    private Callable<Boolean> alarmStarted(final int repetitions) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent started : host.started)
                    if (SoundAlarmService.class.getName().equals(started.getComponent().getClassName())
                            && started.getIntExtra("com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", 0) == repetitions)
                        return true;
                return false;
            }
        };
    }

    private Callable<Boolean> repliesReceived(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.server.requests().size() >= count;
            }
        };
    }

    /** The phone's position as GPS reports it, until done holds. */
    private void reportPosition(Callable<Boolean> done) throws Exception {
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setAccuracy(10);
        for (int i = 0; i < 200 && !done.call(); i++) {
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
            host.settle();
        }
    }

    private String reply(int index) {
        return host.server.requests().get(index).fields.get("MESSAGE");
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
        assertFalse(host.await(smsSentTo(AntiTheftHost.TRUSTED)));
        telephony.setSubscriberId("244050000000002");
        assertTrue(host.deliverToEnabledReceiver(OnSimStateChangedReceiver.class, loaded));

        assertTrue(host.await(smsSentTo(AntiTheftHost.TRUSTED)));
        assertEquals(host.app.getString(com.telteno.ms.R.string.administrator_id_message), lastSmsText());
        assertTrue(host.await(locked()));
    }
}
