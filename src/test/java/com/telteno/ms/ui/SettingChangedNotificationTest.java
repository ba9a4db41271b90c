package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telteno.antispam.CallBlockerOn;
import com.telteno.antitheft.AntiTheft;
import com.telteno.ms.R;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The device administrator was turned off behind the user's back: when the screen unlocks, the
 * program tells the user on SettingChangedNotificationActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingChangedNotificationTest {
    @Test
    public void unlockWithoutDeviceAdministratorShowsTheNotice() throws Exception {
        Application app = CallBlockerOn.start();
        AntiTheft.getInstance().onScreenLockChanged(false);
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingChangedNotificationActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(50001, notice.getIntExtra("extra_setting_notification_type", 0));

        SettingChangedNotificationActivity screen = Robolectric.buildActivity(SettingChangedNotificationActivity.class, notice).setup().get();
        Screens.settle();
        assertFalse(screen.isFinishing());
        Screens.save(screen, "setting-changed-notification");
        assertTrue(Screens.texts(screen).contains(app.getString(R.string.dlg_604_message)));
    }
}
