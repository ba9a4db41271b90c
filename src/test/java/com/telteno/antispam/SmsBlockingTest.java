package com.telteno.antispam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.telephony.SmsMessage;

import com.telteno.common.BooleanRef;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.SmsDispatcher;
import com.telteno.ms.engine.MobileSecurityApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An SMS from a blocked number: on this SDK (KitKat and later) the engine adds no spam handler, so
 * the SMS stays in the inbox; the handler it adds before KitKat aborts it and logs it under the
 * block list's entry.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsBlockingTest {
    @Test
    public void smsFromBlockedNumberStaysHereAndIsTakenAndLoggedByTheHandler() throws Exception {
        Application app = CallBlockerOn.start();
        SmsMessage sms = SmsMessage.createFromPdu(deliverPdu(), "3gpp");
        SmsDispatcher dispatcher = RuntimeEngine.getInstance().getSmsDispatcher();

        BooleanRef abort = new BooleanRef();
        dispatcher.dispatchSmsMessage(sms, abort);
        assertFalse(abort.value);
        assertEquals(0, CallBlockerOn.count(app, CallSmsLog.Sms.contentUri));

        AntiSpamSmsReceivedHandler handler = new AntiSpamSmsReceivedHandler((MobileSecurityApplication) app);
        assertTrue(handler.onSmsReceived((MobileSecurityApplication) app, sms, dispatcher, abort));
        assertTrue(abort.value);
        // the block list's entry for the sender, as the block history shows it
        Cursor logged = app.getContentResolver().query(CallSmsLog.Sms.contentUri, new String[] {"c0", "c1"}, null, null, null);
        try {
            assertEquals(1, logged.getCount());
            logged.moveToFirst();
            assertEquals(CallBlockerOn.BLOCKED + "|Pest", logged.getString(0) + "|" + logged.getString(1));
        } finally {
            logged.close();
        }
    }

    /** SMS-DELIVER from +358401234567, text "hello". */
    private static byte[] deliverPdu() {
        String hex = "00040C9153481032547600002121610100000005E8329BFD06";
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return pdu;
    }
}
