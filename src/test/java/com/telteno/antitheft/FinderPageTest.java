package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.telteno.antitheft.AntiTheftSettings.AntiTheftCommand;
import com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.FsmsSimpleSwitchItem;
import com.telteno.ms.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.EnumSet;
import java.util.List;

/**
 * The Finder page after safe login: its switches turn the commands off and on, locate through the
 * location settings and lock through the device administrator when these are off; the page opens
 * again after another one, labelled, its trusted-number field taking a phone number alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FinderBuild.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinderPageTest {
    @Rule
    public final AntiTheftHost host = new AntiTheftHost();

    @Test
    public void switchesTurnCommandsOffAndOn() throws Exception {
        LicenceSeed.store(host.app, ServiceState.Valid, LicenceSeed.inDays(300));
        // what safe login leaves (SafeloginActivity): the licence's subscription id
        ApplicationSettings.getInstance().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE,
                FsmsUpdateInformation.getInstance(host.app).getLicenseKey());
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(false);
        host.settle();
        ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("intent_show_finder", true)).setup();
        MainActivity main = page.get();
        host.settle();
        AntiTheftSettings settings = AntiTheft.getInstance().getSettings();
        FsmsSimpleSwitchItem locate = (FsmsSimpleSwitchItem) main.findViewById(R.id.locate_switch);
        FsmsSimpleSwitchItem alarm = (FsmsSimpleSwitchItem) main.findViewById(R.id.alarm_switch);
        FsmsSimpleSwitchItem lock = (FsmsSimpleSwitchItem) main.findViewById(R.id.lock_switch);
        // every command is on until the user turns it off; locate and lock need what is off here
        assertTrue(locate.isEnabled());
        assertTrue(alarm.isChecked());
        assertFalse(locate.isChecked());
        assertFalse(lock.isChecked());

        flip(main, R.id.alarm_switch);
        assertFalse(settings.getEnabledCommands().contains(AntiTheftCommand.COMMAND_ALARM));

        flip(main, R.id.locate_switch);
        ShadowDialog.getLatestDialog().findViewById(R.id.enable_button).performClick();
        host.settle();
        ShadowActivity.IntentForResult locationSettings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, locationSettings.intent.getAction());
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(main).receiveResult(locationSettings.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertTrue(locate.isChecked());

        flip(main, R.id.lock_switch);
        ShadowDialog.getLatestDialog().findViewById(R.id.enable_button).performClick();
        host.settle();
        ShadowActivity.IntentForResult addAdmin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, addAdmin.intent.getAction());
        host.policy.setActiveAdmin(new ComponentName(host.app, OnDeviceAdminActionReceiver.class));
        shadowOf(main).receiveResult(addAdmin.intent, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(lock.isChecked());
        assertEquals(EnumSet.of(AntiTheftCommand.COMMAND_LOCATE, AntiTheftCommand.COMMAND_LOCK, AntiTheftCommand.COMMAND_WIPE),
                settings.getEnabledCommands());

        // the page opens again after another one
        page.newIntent(new Intent().putExtra("intent_show_home", true));
        host.settle();
        page.newIntent(new Intent().putExtra("intent_show_finder", true));
        host.settle();
        assertTrue(((FsmsSimpleSwitchItem) main.findViewById(R.id.lock_switch)).isChecked());
        // the page's switches, the trusted-number row and their descriptions say what they are;
        // the trusted-number field takes a phone number alone, no e-mail
        List<String> texts = Screens.texts(main);
        for (int text : new int[] {R.string.finder_feature_name, R.string.finder_locate_switch, R.string.finder_locate_description,
                R.string.finder_alarm_switch, R.string.finder_alarm_description, R.string.finder_lock_switch, R.string.finder_lock_description,
                R.string.finder_trusted_number, R.string.finder_trusted_number_description, R.string.finder_trusted_number_hint})
            assertTrue(texts.toString(), texts.contains(main.getString(text)));
        assertEquals(View.GONE, main.findViewById(R.id.trusted_email_section).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.trusted_number_section).getVisibility());
        Screens.save(main, "finder-page");
    }

    private void flip(MainActivity main, int switchId) throws Exception {
        main.findViewById(switchId).findViewById(R.id.fsms_switch_item_checkbox).performClick();
        host.settle();
    }
}
