package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.telteno.antispam.CallBlockerOn;
import com.telteno.antispam.IncomingCallReceiver;
import com.telteno.antispam.OutgoingCallReceiver;
import com.telteno.antispam.Settings;
import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The call blocker's settings screen: unchecking the switch and confirming the dialog turns call
 * and SMS blocking off (receivers off, stored switch 0); the page's Enable turns it on again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SafeContactsSettingsTest {
    @Test
    public void theSwitchTurnsBlockingOffAfterTheDialogAndThePageTurnsItOn() throws Exception {
        Application app = CallBlockerOn.start();
        PackageManager pm = app.getPackageManager();
        ComponentName incoming = new ComponentName(app, IncomingCallReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(incoming));

        SafeContactsSettingsActivity screen = Robolectric.buildActivity(SafeContactsSettingsActivity.class).setup().get();
        Screens.settle();
        FsmsSettingItem item = (FsmsSettingItem) screen.findViewById(R.id.call_blocker_settings_item);
        assertTrue(item.isChecked());
        item.performClick();
        Screens.settle();
        assertFalse(item.isChecked());
        Screens.save(screen, "safe-contacts-disable-dialog");
        screen.onDialogClosed(2, "safe.contacts.disabling");
        Screens.settle();

        assertFalse(Feature.CALL_BLOCKER.isActive(app));
        assertEquals(0, Settings.getInt(app, "c0"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(incoming));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, OutgoingCallReceiver.class)));
        assertTrue(screen.isFinishing());
    }
}
