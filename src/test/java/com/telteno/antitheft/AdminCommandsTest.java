package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telteno.antitheft.receiver.OnKeyguardGoneReceiver;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.settings.FsmsUpdateInformation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Admin commands KW#id#hmac signed with the licence key: run, reply to the reply server, replay.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminCommandsTest {
    private static final String SERVER_NUMBER = "+4900002";

    @Rule
    public final AntiTheftHost host = new AntiTheftHost();

    @Before
    public void setUp() throws Exception {
        host.armed();
    }

    @Test
    public void signedAdminCommandsRunReplyAndReplayUntilTheOwnerUnlocks() throws Exception {
        String lock = host.adminCommand("LOCK", "7");
        host.receiveSms(SERVER_NUMBER, lock.substring(0, lock.lastIndexOf('#') + 1) + "AAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertFalse(host.await(host.locked()));
        assertTrue(host.server.requests().isEmpty());

        host.receiveSms(SERVER_NUMBER, "Server: " + lock);
        assertTrue(host.await(host.locked()));
        assertTrue(host.await(host.repliesReceived(1)));
        assertEquals("GET", host.server.requests().get(0).method);
        assertEquals(FsmsUpdateInformation.getInstance(host.app).getDownloadUrl(), host.server.requests().get(0).fields.get("KEY"));
        assertTrue(host.reply(0), host.reply(0).matches("ATR;\\d{4}(:\\d\\d){5};TEST-SEED-0001;7"));

        // the stored request runs again when the service restarts, until the owner unlocks
        shadowOf(host.keyguard).setKeyguardLocked(false);
        host.restartSticky(RemoteATService.class);
        assertTrue(host.await(host.repliesReceived(2)));
        assertTrue(host.reply(1), host.reply(1).endsWith(";7"));
        assertTrue(host.deliverToEnabledReceiver(OnKeyguardGoneReceiver.class, new Intent(Intent.ACTION_USER_PRESENT)));
        host.restartSticky(RemoteATService.class);
        assertFalse(host.await(host.repliesReceived(3)));

        // locate acknowledges, then answers with the position
        host.receiveSms(SERVER_NUMBER, host.adminCommand("LOCA", "8"));
        host.reportPosition(host.repliesReceived(4));
        assertTrue(host.reply(2), host.reply(2).startsWith("ATMSGREC;"));
        assertTrue(host.reply(3), host.reply(3).endsWith(";8;60.170000;24.940000;0.000000;1"));

        host.receiveSms(SERVER_NUMBER, host.adminCommand("ALRM", "9"));
        assertTrue(host.await(host.alarmStarted(-1)));
        host.receiveSms(SERVER_NUMBER, host.adminCommand("WIPE", "10"));
        assertTrue(host.await(host.wiped()));
    }
}
