package com.telteno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.GsmAlphabet;
import com.telteno.common.Base64LikeCoder;
import com.telteno.common.BooleanRef;
import com.telteno.ms.Chain;
import com.telteno.ms.Screens;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.UpdateHelperActivity;
import com.telteno.servers.LicenceServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The reply to the activation SMS: one carrying a well-formed key, arriving while the activation
 * screen waits, activates with that key (a long-key activation, which the licence server stand-in
 * refuses); one without a well-formed key is left alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivationSmsTest {
    /** An incoming SMS as the radio delivers it (GSM 7-bit SMS-DELIVER PDU). */
    private static byte[] incoming(String from, String body) throws Exception {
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
        return pdu.toByteArray();
    }

    private static String reply(String decoded) {
        return "Anti-Virus activation:" + Base64LikeCoder.encode(decoded.getBytes(StandardCharsets.UTF_8)) + ";";
    }

    @Test
    public void replyWithAWellFormedKeyOnTheActivationScreenGoesToTheLicenceServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a phone with a SIM, the program allowed to receive SMS
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        try (LicenceServerStandIn licenceServer = new LicenceServerStandIn()) {
            licenceServer.trustInThisJvm();
            Chain chain = Chain.toActivationScreen("activation-sms");
            String key = "ABCDEFGHJKLMNPQRSTUVWXYZ2345";
            Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                    .putExtra("pdus", new Object[] {incoming("12345", reply("Key=" + key + ";n=1"))});
            app.sendOrderedBroadcast(sms, null);
            chain.next();
            assertEquals(UpdateHelperActivity.class, chain.current.getClass());
            for (int i = 0; i < 100 && !chain.current.isFinishing(); i++) {
                Screens.settle();
            }
            assertEquals(-23, shadowOf(chain.current).getResultCode());
            assertEquals(1, licenceServer.requests.size());
            String request = licenceServer.requests.get(0);
            assertTrue(request, request.contains("KEY=" + key));
            // the client it names
            assertTrue(request, request.contains("CLIENT_TYPE=phone") && request.contains("PLATFORM=Android+" + Build.VERSION.SDK_INT));
        }
    }

    @Test
    public void repliesWithoutAWellFormedKeyAreLeftAlone() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        ActivationSmsHandler handler = ActivationSmsHandler.getInstance();
        for (String bad : new String[] {reply("Key=SHORTKEY;n=1"), reply("Code=ABCDEFGHJKLMNPQRSTUVWXYZ2345;n=1"),
                "Anti-Virus activation:" + Base64LikeCoder.encode("Key=ABCDEFGHJKLMNPQRSTUVWXYZ2345;n=1".getBytes(StandardCharsets.UTF_8))}) {
            BooleanRef left = new BooleanRef();
            assertFalse(bad, handler.onSmsReceived(app, SmsMessage.createFromPdu(incoming("12345", bad), "3gpp"), null, left));
            assertFalse(bad, left.value);
        }
    }
}
