package com.telteno.ms.settings.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.telteno.antispam.Blacklist;
import com.telteno.antispam.CallBlockerOn;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A device-management client binds DMService and calls processXmlContent (transaction 1). */
@RunWith(RobolectricTestRunner.class)
public class DMServiceTest {
    @Test
    public void xmlThroughTheBinderReachesTheSettings() throws Exception {
        Application app = CallBlockerOn.start();
        IBinder binder = Robolectric.buildService(DMService.class).create().get().onBind(new Intent());

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.telteno.ms.settings.remote.IDMService");
        data.writeString(RemoteSettingsXml.of("Add|SafeContacts/BlackList|0509998888"));
        data.writeInt(7);
        assertTrue(binder.transact(1, data, Parcel.obtain(), 0));

        Intent started = CallBlockerOn.nextStartedService(app, RemoteSettingsService.class);
        Robolectric.buildService(RemoteSettingsService.class, started).create().get().onHandleIntent(started);
        Screens.settle();
        assertTrue(Blacklist.isBlocked("0509998888"));
    }
}
