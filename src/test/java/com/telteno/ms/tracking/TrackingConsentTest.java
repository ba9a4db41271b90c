package com.telteno.ms.tracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.servers.TelemetryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingConsentTest {

    private TelemetryServer server;

    @Before
    public void setUp() throws Exception {
        server = new TelemetryServer(TelemetryServer.PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean received(String text) {
        for (String body : server.bodies) {
            if (body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private void waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 300 && !received(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(text, received(text));
    }

    private static void allowTracking(boolean allowed) {
        ApplicationSettings.getInstance().setBoolean(ApplicationSettings.Key.TRACKING_ALLOWED, allowed);
    }

    @Test
    public void eventsLeaveOnlyWithConsentExceptMarketing() throws Exception {
        allowTracking(true);
        TrackingHelper.getInstance().trackEvent(31);
        waitFor("\"registration\"");
        // events name the application and its brand as the program does
        waitFor("\"source\":\"msclient\"");
        waitFor("\"tenant_id\":\"Security\"");

        allowTracking(false);
        server.bodies.clear();
        TrackingHelper.getInstance().trackEvent(31);
        TrackingHelper.getInstance().trackEvent(26, new Intent().putExtra("referrer", "utm_source=test"));
        waitFor("utm_source=test");
        assertFalse(received("\"registration\""));
    }
}
