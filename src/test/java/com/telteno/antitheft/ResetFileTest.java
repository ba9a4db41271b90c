package com.telteno.antitheft;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.telteno.antitheft.receiver.OnSdCardMountedReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * fsreset.txt on a newly mounted volume.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetFileTest {
    @Rule
    public final AntiTheftHost host = new AntiTheftHost();

    @Before
    public void setUp() throws Exception {
        host.armed();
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
        assertTrue(host.await(host.alarmStarted(-1)));
        assertFalse(reset.exists());
    }
}
