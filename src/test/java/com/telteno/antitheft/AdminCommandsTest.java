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

import com.telteno.antitheft.receiver.OnKeyguardGoneReceiver;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Admin commands KW#id#hmac signed with the licence key: run, reply to the reply server, replay.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminCommandsTest {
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
    public void signedAdminCommandsRunReplyAndReplayUntilTheOwnerUnlocks() throws Exception {
        String lock = host.adminCommand("LOCK", "7");
        host.receiveSms(SERVER_NUMBER, lock.substring(0, lock.lastIndexOf('#') + 1) + "AAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertFalse(host.await(locked()));
        assertTrue(host.server.requests().isEmpty());

        host.receiveSms(SERVER_NUMBER, "Server: " + lock);
        assertTrue(host.await(locked()));
        assertTrue(host.await(repliesReceived(1)));
        assertEquals("GET", host.server.requests().get(0).method);
        assertEquals(FsmsUpdateInformation.getInstance(host.app).getDownloadUrl(), host.server.requests().get(0).fields.get("KEY"));
        assertTrue(reply(0), reply(0).matches("ATR;\\d{4}(:\\d\\d){5};TEST-SEED-0001;7"));

        // the stored request runs again when the service restarts, until the owner unlocks
        shadowOf(keyguard).setKeyguardLocked(false);
        host.restartSticky(RemoteATService.class);
        assertTrue(host.await(repliesReceived(2)));
        assertTrue(reply(1), reply(1).endsWith(";7"));
        assertTrue(host.deliverToEnabledReceiver(OnKeyguardGoneReceiver.class, new Intent(Intent.ACTION_USER_PRESENT)));
        host.restartSticky(RemoteATService.class);
        assertFalse(host.await(repliesReceived(3)));

        // locate acknowledges, then answers with the position
        host.receiveSms(SERVER_NUMBER, host.adminCommand("LOCA", "8"));
        reportPosition(repliesReceived(4));
        assertTrue(reply(2), reply(2).startsWith("ATMSGREC;"));
        assertTrue(reply(3), reply(3).endsWith(";8;60.170000;24.940000;0.000000;1"));

        host.receiveSms(SERVER_NUMBER, host.adminCommand("ALRM", "9"));
        assertTrue(host.await(alarmStarted(-1)));
        host.receiveSms(SERVER_NUMBER, host.adminCommand("WIPE", "10"));
        assertTrue(host.await(wiped()));
    }
}
