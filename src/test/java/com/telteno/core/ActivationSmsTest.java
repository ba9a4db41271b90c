package com.telteno.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.telephony.SmsMessage;

import com.android.internal.telephony.GsmAlphabet;
import com.telteno.common.Base64LikeCoder;
import com.telteno.common.BooleanRef;
import com.telteno.ms.engine.MobileSecurityApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The reply to the activation SMS: one carrying a well-formed key is taken (and kept out of the
 * inbox while the program is not activated yet); one without a well-formed key is left alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationSmsTest {
    /** An incoming SMS as the radio delivers it (GSM 7-bit SMS-DELIVER). */
    private static SmsMessage incoming(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit default alphabet
        byte[] time = {0x62, 0x21, 0x61, 0x20, 0x00, 0x00, 0x00};
        pdu.write(time, 0, time.length);
        byte[] text = GsmAlphabet.stringToGsm7BitPacked(body);
        pdu.write(text, 0, text.length);
        return SmsMessage.createFromPdu(pdu.toByteArray(), "3gpp");
    }

    private static String reply(String decoded) {
        return "Anti-Virus activation:" + Base64LikeCoder.encode(decoded.getBytes(StandardCharsets.UTF_8)) + ";";
    }

    @Test
    public void replyWithAWellFormedKeyIsTakenOthersAreLeftAlone() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        ActivationSmsHandler handler = ActivationSmsHandler.getInstance();

        BooleanRef abort = new BooleanRef();
        assertTrue(handler.onSmsReceived(app, incoming("12345", reply("Key=ABCDEFGHJKLMNPQRSTUVWXYZ2345;n=1")), null, abort));
        assertTrue(abort.value);

        for (String bad : new String[] {reply("Key=SHORTKEY;n=1"), reply("Code=ABCDEFGHJKLMNPQRSTUVWXYZ2345;n=1"),
                "Anti-Virus activation:" + Base64LikeCoder.encode("Key=ABCDEFGHJKLMNPQRSTUVWXYZ2345;n=1".getBytes(StandardCharsets.UTF_8))}) {
            BooleanRef left = new BooleanRef();
            assertFalse(bad, handler.onSmsReceived(app, incoming("12345", bad), null, left));
            assertFalse(bad, left.value);
        }
    }
}
