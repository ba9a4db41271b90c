package com.telteno.ms.settings.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.telteno.antispam.Blacklist;
import com.telteno.antispam.CallBlockerOn;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.servers.RemoteSettingsAckServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

/**
 * The settings file the licence state names is downloaded, applied, its id stored, and the change
 * acknowledged to the response URL.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsDownloadTest {
    @Test
    public void namedFileIsDownloadedAppliedAndAcknowledged() throws Exception {
        RemoteSettingsAckServer server = new RemoteSettingsAckServer(0);
        try {
            server.settingsXml = RemoteSettingsXml.of("Add|SafeContacts/BlackList|0507776666");
            Hashtable<String, String> answer = new Hashtable<String, String>();
            answer.put("avupdate_services_remote_settings_download_url", server.url() + "settings");
            answer.put("avupdate_services_remote_settings_response_url", server.url() + "ack");
            answer.put("avupdate_services_remote_settings_file_version", "17");
            Application app = CallBlockerOn.start(answer);
            ApplicationSettings.getInstance().setStatus("16");

            Intent request = new Intent(app, RemoteSettingsService.class);
            Robolectric.buildService(RemoteSettingsService.class, request).create().get().onHandleIntent(request);
            Screens.settle();

            assertTrue(Blacklist.isBlocked("0507776666"));
            assertEquals("17", ApplicationSettings.getInstance().getStatus());
            assertEquals(1, server.requests.size());
            String ack = server.requests.get(0);
            assertTrue(ack, ack.contains("FILE_ID=17") && ack.contains("APPLY_STATUS=1") && ack.contains("KEY=TESTSEED"));
        } finally {
            server.stop();
        }
    }
}
