package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telteno.common.Base64LikeCoder;
import com.telteno.common.Hmac;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The forms the SMS parsers accept: user commands checked against the security code, admin
 * commands checked by the HMAC of the licence key.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsParsersTest {

    @Test
    public void userCommandsNeedTheLeadingHashAndTheSecurityCode() {
        FSMSPasswordUtility.changePassword(null, "1234");

        UserSmsParser lock = new UserSmsParser(" #lock#1234 ");
        assertEquals("#LOCK#", lock.command);
        assertTrue(lock.passwordValid);
        assertNull(lock.argument);

        UserSmsParser alarm = new UserSmsParser("#alarm#1234#5");
        assertEquals("#ALARM#", alarm.command);
        assertTrue(alarm.passwordValid);
        assertEquals("5", alarm.argument);

        // a wrong code keeps the command only when an argument follows it
        assertNull(new UserSmsParser("#lock#9999").command);
        UserSmsParser wrongCode = new UserSmsParser("#alarm#9999#5");
        assertEquals("#ALARM#", wrongCode.command);
        assertFalse(wrongCode.passwordValid);

        assertNull(new UserSmsParser("lock#1234").command);
        assertNull(new UserSmsParser("##1234").command);
        assertNull(new UserSmsParser("#lock").command);
        assertNull(new UserSmsParser("#alarm#1234#").command);
        assertNull(new UserSmsParser(null).command);
    }

    private static String sign(String text) {
        String key = FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication()).getDownloadUrl();
        return Base64LikeCoder.encode(Hmac.computeHmac(Base64LikeCoder.decodeBytes(key), text.getBytes()));
    }

    @Test
    public void adminCommandsNeedTheHmacOfTheLicenceKey() {
        LicenceSeed.store(RuntimeEnvironment.getApplication(), ServiceState.Valid, LicenceSeed.inDays(300));
        android.content.Context context = RuntimeEnvironment.getApplication();

        String open = "OPEN#5#" + sign("OPEN#5#");
        assertEquals("OPEN#", AdminSmsParser.parseCommand(context, "Reset: " + open, 3));
        assertNull(AdminSmsParser.parseCommand(context, "OPEN#6#" + sign("OPEN#5#"), 3));
        assertNull(AdminSmsParser.parseCommand(context, open + "#1", 3));
        assertNull(AdminSmsParser.parseCommand(context, "OPEN#5", 3));
        assertNull(AdminSmsParser.parseCommand(context, "STOP#5#" + sign("STOP#5#"), 3));
        assertNull(AdminSmsParser.parseCommand(context, null, 3));

        // the two-part form names a command by its HMAC alone
        assertEquals("cmd_update", AdminSmsParser.parseCommand(context, "PUSH#" + sign("cmd_update"), 2));
        assertNull(AdminSmsParser.parseCommand(context, "PUSH#" + sign("cmd_other"), 2));
    }
}
