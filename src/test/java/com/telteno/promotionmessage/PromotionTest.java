package com.telteno.promotionmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telteno.antispam.CallBlockerOn;
import com.telteno.common.Base64LikeCoder;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.Screens;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.updater.UpdaterManagerClient;
import com.telteno.servers.PromotionServerStandIn;
import com.telteno.updater.UpdaterTestAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;

/**
 * A promotion feed named by the licence answer: the updater fetches it from the stand-in, the
 * promotion service arms its alarm, the alarm shows the notification and tapping it opens the URL;
 * a feed stored later is shown again.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    private PromotionServerStandIn feed;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        UpdaterTestAccess.prepareDevice(RuntimeEnvironment.getApplication());
        feed = new PromotionServerStandIn(Base64LikeCoder.encode("Renew now for half price".getBytes(StandardCharsets.UTF_8)),
                "http://127.0.0.1/offer", LicenceSeed.inDays(-1), LicenceSeed.inDays(30), 2, "23:58", 7);
        LicenceSeed.store(app, ServiceState.Valid, LicenceSeed.inDays(200));
        // test code only: what the last successful licence answer named (version and feed URL)
        UpdaterTestAccess.rememberPromotionFeed(app, "7", feed.url());
        Screens.settle();
    }

    @After
    public void tearDown() {
        feed.close();
    }

    @Test
    public void feedIsFetchedScheduledShownAndOpenedAndANewFeedShownAgain() throws Exception {
        Notification shown = promotionStepShows(1);

        // tapping it opens the offer
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildService(PromotionService.class, tap).create().startCommand(0, 3);
        Intent browser = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/offer", browser.getDataString());

        // a later licence answer names a new feed: its promotion is shown too
        UpdaterTestAccess.rememberPromotionFeed(app, "8", feed.url());
        assertNotSame(shown, promotionStepShows(2));
    }

    /**
     * The updater's promotion step fetches the feed and stores it; the scheduling start it asks for
     * arms the alarm, and the alarm shows the notification, which is returned.
     */
    private Notification promotionStepShows(int fetches) throws Exception {
        final boolean[] done = {false};
        UpdaterTestAccess.listen(new UpdaterTestAccess.Result() {
            @Override public void on(int r) { done[0] = true; }
        });
        UpdaterManagerClient.requestStop(); // the updater's promotion step
        for (int i = 0; i < 200 && !done[0]; i++) Screens.settle();
        assertEquals(fetches, feed.queries.size());
        assertTrue(feed.queries.get(0), feed.queries.get(0).contains("API_VERSION=1"));
        Intent scheduling = CallBlockerOn.nextStartedService((android.app.Application) app, PromotionService.class);
        PromotionMessage message = FsmsUpdateInformation.getInstance(app).getPromotionMessage();
        assertEquals("Renew now for half price", message.content);

        assertTrue(scheduling.getBooleanExtra("com.telteno.promotionmessage.notify.scheduleOnly", false));
        Robolectric.buildService(PromotionService.class, scheduling).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);

        // the alarm shows the notification
        Robolectric.buildService(PromotionService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(-18);
    }
}
