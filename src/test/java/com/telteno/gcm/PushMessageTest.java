package com.telteno.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telteno.antispam.CallBlockerOn;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

/** A push message from the program's sender with a text for the user is shown as a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Test
    public void messageToTheUserIsShown() throws Exception {
        Hashtable<String, String> answer = new Hashtable<String, String>();
        answer.put("avupdate_services_gc_messaging_gcm_sender_id", "4711");
        Application app = CallBlockerOn.start(answer);

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "4711").putExtra("message_to_user", "Your protection was renewed");
        Robolectric.buildService(GcmIntentServiceNormal.class, push).create().startCommand(0, 1);
        // the intent service works on its own thread
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(-48) == null; i++) {
            Thread.sleep(50);
        }
        Notification shown = shadowOf(nm).getNotification(-48);
        assertNotNull(shown);
        assertEquals("Your protection was renewed", shadowOf(shown).getContentText().toString());
    }
}
