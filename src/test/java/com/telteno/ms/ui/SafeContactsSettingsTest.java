package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.telteno.antispam.CallBlockerOn;
import com.telteno.antispam.IncomingCallReceiver;
import com.telteno.antispam.OutgoingCallReceiver;
import com.telteno.antispam.Settings;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The call blocker's settings screen: unchecking the switch and confirming the dialog turns call
 * and SMS blocking off (receivers off, stored switch 0); checking it on the reopened screen turns
 * blocking on again; the page's Enable turns it on again, and its labelled block-list row opens the
 * block list.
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
        Screens.save(screen, "safe-contacts-settings");
        item.performClick();
        Screens.settle();
        assertFalse(item.isChecked());
        Screens.save(screen, "safe-contacts-disable-dialog");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();

        assertFalse(Feature.CALL_BLOCKER.isActive(app));
        assertEquals(0, Settings.getInt(app, "c0"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(incoming));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, OutgoingCallReceiver.class)));
        assertTrue(screen.isFinishing());

        // the settings screen opened again: checking the switch turns blocking on again
        SafeContactsSettingsActivity again = Robolectric.buildActivity(SafeContactsSettingsActivity.class).setup().get();
        Screens.settle();
        FsmsSettingItem switchAgain = (FsmsSettingItem) again.findViewById(R.id.call_blocker_settings_item);
        assertFalse(switchAgain.isChecked());
        switchAgain.performClick();
        Screens.settle();
        assertTrue(Feature.CALL_BLOCKER.isActive(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(incoming));
        // off again, as the dialog's confirmation turns it off, for the page below
        RuntimeEngine.getInstance().postFeatureChange(Feature.CALL_BLOCKER.ordinal(), false);
        Screens.settle();

        // the call blocker page: its row that opens the block list is labelled as such beside the
        // hidden-numbers text
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_item_call_blocker).performClick();
        Screens.settle();
        main.findViewById(R.id.feature_action_button).performClick();
        Screens.settle();
        assertTrue(Feature.CALL_BLOCKER.isActive(app));
        List<String> texts = Screens.texts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(app.getString(R.string.block_list_title),
                app.getString(R.string.call_blocker_hidden_numbers_blocked))));
        Screens.save(main, "call-blocker-page");
        main.findViewById(R.id.call_blocker_row_block_list).performClick();
        Screens.settle();
        assertEquals(BlockListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
