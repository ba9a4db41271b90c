package com.telteno.ms.settings.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telteno.antispam.Blacklist;
import com.telteno.antispam.CallBlockerOn;
import com.telteno.antispam.Settings;
import com.telteno.common.DateUtils;
import com.telteno.core.feature.Feature;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A remote settings document handed to RemoteSettingsService: each feature's handler applies its
 * items, and the result is broadcast to the requester.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsServiceTest {
    @Test
    public void documentChangesTheFeaturesSettingsAndAnswersTheRequest() throws Exception {
        Application app = CallBlockerOn.start();
        ApplicationSettings settings = ApplicationSettings.getInstance();

        Intent request = new Intent(app, RemoteSettingsService.class)
                .putExtra("rss.extra.request_id", 42)
                .putExtra("rss.extra.xml_content", RemoteSettingsXml.of(
                        "Replace|SafeContacts/Value|0",
                        "Add|SafeContacts/BlackList|0501112222, 0502223333",
                        "Replace|SafeContacts/BlackList/Editable|0",
                        "Replace|AntiVirus/Scheduled/Time|90",
                        "Replace|Unknown/Value|1"));
        Robolectric.buildService(RemoteSettingsService.class, request).create().get().onHandleIntent(request);
        Screens.settle();

        assertFalse(Feature.CALL_BLOCKER.isActive(app));
        assertTrue(Blacklist.isBlocked("+358501112222"));
        assertTrue(Blacklist.isBlocked("+358502223333"));
        assertEquals(0, Settings.getInt(app, "c3"));
        assertEquals(DateUtils.formatHourMinute(1, 30), settings.getString(ApplicationSettings.Key.SCAN_TIME));

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent answer = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.telteno.ms.rss.bc_remote_settings_handled", answer.getAction());
        assertTrue(answer.getBooleanExtra("rss.bc_extra_changes_happened", false));
        assertEquals(42, answer.getIntExtra("rss.bc_extra_request_id", 0));
    }
}
