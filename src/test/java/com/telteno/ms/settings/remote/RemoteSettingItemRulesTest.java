package com.telteno.ms.settings.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * How a remote settings document is read: the protocol header, the item path and operation that
 * choose an item, the editable flag, and each feature's value rules; a setting the server locks
 * stays locked when the settings database is upgraded.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingItemRulesTest {
    private static final RemoteSettingsWorker.NodeElement REPLACE = RemoteSettingsWorker.NodeElement.NODE_REPLACE;

    @Test
    public void documentHeaderItemPathsEditableFlagAndValueRules() throws Exception {
        // header: the XML declaration and each protocol value exactly once
        RemoteSettingsWorker worker = new RemoteSettingsWorker(false);
        String good = RemoteSettingsXml.of("Replace|AntiVirus/Value|1");
        assertTrue(RemoteSettingsWorker.hasXmlHeader(stream(good)));
        assertFalse(RemoteSettingsWorker.hasXmlHeader(stream(good.substring(good.indexOf("?>") + 2))));
        assertTrue(worker.verifyParams(parse(good)));
        assertFalse(worker.verifyParams(parse(good.replace("DM/1.2", "DM/1.1"))));
        assertFalse(worker.verifyParams(parse(good.replace("<MsgID>1</MsgID>", ""))));

        // anti-virus: integer items in their ranges; "/Editable" sets the flag of the item above it
        AntiVirusRemoteSettingsHandler av = new AntiVirusRemoteSettingsHandler();
        av.applyRemoteNode("/Scheduled/Time", data("1439"), REPLACE);
        av.applyRemoteNode("/Scheduled/WeekDay", data("0"), REPLACE);
        av.applyRemoteNode("/Scheduled/Frequency", data("two"), REPLACE);
        av.applyRemoteNode("/Scheduled/Time/Editable", data("0"), REPLACE);
        av.applyRemoteNode("/RTPN/Editable", data("yes"), REPLACE);
        assertEquals(Integer.valueOf(1439), item(av, "/Scheduled/Time").value);
        assertEquals(Boolean.FALSE, item(av, "/Scheduled/Time").flag);
        assertNull(item(av, "/Scheduled/WeekDay").value);
        assertNull(item(av, "/Scheduled/Frequency").value);
        assertNull(item(av, "/RTPN").flag);
        // the real-time protection notification switch is the install-scan notice, not tracking
        AntiVirusRemoteSettingsHandler rtpn = new AntiVirusRemoteSettingsHandler();
        rtpn.applyRemoteNode("/RTPN", data("0"), REPLACE);
        rtpn.apply();
        assertFalse(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.SHOW_APP_NOTIFICATIONS));

        // safe contacts: one path, an item per operation; the add list drops equivalent numbers
        SafeContactsRemoteSettingsHandler sc = new SafeContactsRemoteSettingsHandler();
        sc.applyRemoteNode("/BlackList", data("0401234567, +358401234567,,0402222222"), RemoteSettingsWorker.NodeElement.NODE_ADD);
        sc.applyRemoteNode("/BlackList", data("1"), RemoteSettingsWorker.NodeElement.NODE_DELETE);
        assertEquals(Integer.valueOf(1), sc.getItem("/BlackList", RemoteSettingsWorker.NodeElement.NODE_DELETE).value);
        assertNull(sc.getItem("/BlackList", REPLACE).value);
        assertEquals("[0401234567, 0402222222]", String.valueOf(fieldEntries(sc)));
        assertEquals("/Blacklist", FeatureRemoteSettingHandler.extractItemPath("/Blacklist/package:com.example"));
        assertEquals("/Value", FeatureRemoteSettingHandler.extractItemPath("/Value"));

        // anti-theft: the switch, the trusted number and the e-mail address
        AntiTheftRemoteSettingsHandler at = new AntiTheftRemoteSettingsHandler();
        String[][] cases = {
            {"/Value", " 1 ", "1"}, {"/Value", "on", null},
            {"/TrustedNumber", "+358401234567", "+358401234567"}, {"/TrustedNumber", "12ab", null},
            {"/TrustedNumber", "123456789012345678901234567890123", null},
            {"/EmailAddress", "owner@mail.example", "owner@mail.example"}, {"/EmailAddress", "null", "null"},
            {"/EmailAddress", "owner at mail", null},
        };
        for (String[] c : cases) {
            at.applyRemoteNode(c[0], data(c[1]), REPLACE);
            assertEquals(c[0] + " " + c[1], c[2], item(at, c[0]).value == null ? null : String.valueOf(item(at, c[0]).value));
        }
    }

    @Test
    public void aLockedItemStaysLockedThroughADatabaseUpgrade() throws Exception {
        // the server locks the anti-theft switch
        AntiTheftRemoteSettingsHandler at = new AntiTheftRemoteSettingsHandler();
        at.applyRemoteNode("/Value/Editable", data("0"), REPLACE);
        at.apply();
        AntiTheftSettings settings = AntiTheft.getInstance().getSettings();
        assertFalse(settings.readSetting(AntiTheftSettings.Key.ENABLE_REMOTE_ANTITHEFT));

        // the program updated over an older release: its settings database opens at the older version
        settings.dbHelper.getWritableDatabase().setVersion(15200000);
        settings.dbHelper.close();
        assertFalse(settings.readSetting(AntiTheftSettings.Key.ENABLE_REMOTE_ANTITHEFT));
    }

    private static FeatureRemoteSettingHandler.RemoteSettingItem<?> item(FeatureRemoteSettingHandler handler, String path) {
        return handler.getItem(path, REPLACE);
    }

    private static Object fieldEntries(SafeContactsRemoteSettingsHandler handler) throws Exception {
        Object add = handler.getItem("/BlackList", RemoteSettingsWorker.NodeElement.NODE_ADD);
        java.lang.reflect.Field entries = add.getClass().getDeclaredField("entries");
        entries.setAccessible(true);
        return entries.get(add);
    }

    private static Node data(String text) throws Exception {
        return parse("<Data>" + text + "</Data>").getDocumentElement();
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    private static BufferedInputStream stream(String xml) throws Exception {
        return new BufferedInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }
}
