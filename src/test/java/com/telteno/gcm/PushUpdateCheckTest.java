package com.telteno.gcm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.telteno.antispam.CallBlockerOn;
import com.telteno.common.Base64LikeCoder;
import com.telteno.common.Hmac;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.updater.UpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Hashtable;

/** A push carrying the signed update command starts an update check right away. */
@RunWith(RobolectricTestRunner.class)
public class PushUpdateCheckTest {
    @Test
    public void signedUpdateCommandSchedulesTheCheckNow() throws Exception {
        Hashtable<String, String> answer = new Hashtable<String, String>();
        answer.put("avupdate_services_gc_messaging_gcm_sender_id", "4711");
        Application app = CallBlockerOn.start(answer);
        // the server signs the command with the licence key
        String key = FsmsUpdateInformation.getInstance(app).getDownloadUrl();
        String command = "PUSH#" + Base64LikeCoder.encode(Hmac.computeHmac(Base64LikeCoder.decodeBytes(key), "cmd_update".getBytes()));

        long before = System.currentTimeMillis();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "4711").putExtra("message_to_user", command);
        Robolectric.buildService(GcmIntentServiceNormal.class, push).create().startCommand(0, 1);

        // the intent service works on its own thread
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        boolean checkNow = false;
        for (int i = 0; i < 100 && !checkNow; i++) {
            Thread.sleep(50);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                Intent started = shadowOf(alarm.operation).getSavedIntent();
                checkNow |= UpdaterService.class.getName().equals(started.getComponent().getClassName())
                        && alarm.triggerAtTime <= before + 5000;
            }
        }
        assertTrue(checkNow);
    }
}
