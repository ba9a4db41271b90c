package com.telteno.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.telteno.antispam.CallBlockerOn;
import com.telteno.ms.Screens;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Registering for push: the push service's answer reaches the GCM intent service through the
 * program's receiver, and the registration id is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Test
    public void registrationIdFromThePushServiceIsStored() throws Exception {
        Application app = CallBlockerOn.start();
        GcmHelper.getInstance().register((MobileSecurityApplication) app);
        Screens.settle();

        Intent delivered = CallBlockerOn.nextStartedService(app, GcmIntentServiceNormal.class);
        Robolectric.buildService(GcmIntentServiceNormal.class, delivered).create().startCommand(0, 1);

        // the intent service works on its own thread
        for (int i = 0; i < 100 && ApplicationSettings.getInstance().getGcmRegistrationId() == null; i++) {
            Thread.sleep(50);
        }
        String id = ApplicationSettings.getInstance().getGcmRegistrationId();
        assertEquals(GCMRegistrar.getRegistrationId(app), id);
        assertTrue(id.length() > 0);
        assertTrue(GcmHelper.isRegistered((MobileSecurityApplication) app));
    }
}
