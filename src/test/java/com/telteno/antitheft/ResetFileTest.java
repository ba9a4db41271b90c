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

import com.telteno.antitheft.receiver.OnSdCardMountedReceiver;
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
 * fsreset.txt on a newly mounted volume.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetFileTest {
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
    public void resetFileOnAMountedCardRunsItsCommandAndIsDeleted() throws Exception {
        File card = new File(host.app.getCacheDir(), "card");
        card.mkdirs();
        File reset = new File(card, "fsreset.txt");
        FileOutputStream out = new FileOutputStream(reset);
        out.write((host.adminCommand("ALRM", "12") + "\n").getBytes("US-ASCII"));
        out.close();

        assertTrue(host.deliverToEnabledReceiver(OnSdCardMountedReceiver.class, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card))));
        assertTrue(host.await(alarmStarted(-1)));
        assertFalse(reset.exists());
    }
}
