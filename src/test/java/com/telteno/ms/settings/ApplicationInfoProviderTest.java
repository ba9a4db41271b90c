package com.telteno.ms.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.common.DeviceInformation;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.Screens;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.updater.UpdaterTestAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;

/** The info provider answers its query with the program's identity, licence and status. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationInfoProviderTest {
    @Test
    public void infoRowCarriesIdExpiryLastCheckVersionsAndStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UpdaterTestAccess.prepareDevice(app);
        LicenceSeed.store(app, ServiceState.Valid, LicenceSeed.inDays(90));
        for (int i = 0; i < 100 && !((MobileSecurityApplication) app).isInitialized(); i++) {
            Screens.settle();
        }
        String authority = "com.telteno.ms.connect.ms.settings.applicationinfoprovider";
        Robolectric.setupContentProvider(ApplicationInfoProvider.class, authority);

        Cursor row = app.getContentResolver().query(Uri.parse("content://" + authority + "/info"), null, null, null, null);
        assertTrue(row.moveToFirst());
        DateFormat date = DateFormat.getDateInstance();
        assertEquals(DeviceInformation.getDeviceIdentifier(app), row.getString(row.getColumnIndex("UNIQUE_ID")));
        assertEquals(date.format(FsmsUpdateInformation.getInstance(app).getUpdateDate()), row.getString(row.getColumnIndex("EXPIRATION_DATE")));
        assertEquals(date.format(new Date()), row.getString(row.getColumnIndex("LAST_UPDATE_CHECK")));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, row.getString(row.getColumnIndex("APP_VERSION")));
        assertTrue(row.getString(row.getColumnIndex("APP_STATUS")), row.getString(row.getColumnIndex("APP_STATUS")).startsWith("AV:"));
        assertEquals("true", row.getString(row.getColumnIndex("ACTIVATED")));
    }
}
