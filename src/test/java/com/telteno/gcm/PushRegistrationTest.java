package com.telteno.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.telteno.antispam.CallBlockerOn;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.Screens;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.servers.AntiTheftReplyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.List;

/**
 * The program's start with a licence that names the push sender and the portal: the start
 * registers with the push service, and the registration id that the push service's answer brings
 * is stored and sent to the portal.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Test
    public void theStartRegistersForPushAndSendsTheIdToThePortal() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        AntiTheftReplyServer portal = new AntiTheftReplyServer();
        try {
            Hashtable<String, String> answer = new Hashtable<String, String>();
            answer.put("avupdate_services_gc_messaging_gcm_sender_id", "4711");
            answer.put("avupdate_services_gc_messaging_gcm_register_url", portal.url("/push/register"));
            LicenceSeed.store(app, ServiceState.Valid, LicenceSeed.inDays(300), answer);
            Screens.settle();
            // the process start, now with the stored licence
            app.onCreate();
            Screens.settle();

            // the push service's answer reaches the program's GCM intent service through its receiver
            Intent delivered = CallBlockerOn.nextStartedService(app, GcmIntentServiceNormal.class);
            Robolectric.buildService(GcmIntentServiceNormal.class, delivered).create().startCommand(0, 1);
            List<AntiTheftReplyServer.Request> requests = portal.awaitRequests(1, 10000);

            String id = ApplicationSettings.getInstance().getGcmRegistrationId();
            assertEquals(GCMRegistrar.getRegistrationId(app), id);
            assertTrue(GcmHelper.isRegistered(app));
            assertEquals(1, requests.size());
            assertEquals("/push/register", requests.get(0).path);
            assertEquals("GCMREGISTER", requests.get(0).fields.get("TYPE"));
            assertEquals(id, requests.get(0).fields.get("REGISTRATION_KEY"));
            // the licence key of the stored licence
            assertEquals("TESTSEEDTESTSEEDTESTSEED0001", requests.get(0).fields.get("KEY"));
        } finally {
            portal.stop();
        }
    }
}
