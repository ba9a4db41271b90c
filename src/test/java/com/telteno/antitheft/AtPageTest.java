package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver;
import com.telteno.core.feature.Feature;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.AntiTheftSettingUpActivity;
import com.telteno.ms.ui.AntiTheftSettingsActivity;
import com.telteno.ms.ui.MainActivity;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The anti-theft page with a licence: setup through the wizard turns anti-theft on, and its
 * settings open after the security code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtPageTest {
    @Rule
    public final AntiTheftHost host = new AntiTheftHost();

    @Test
    public void setupTurnsAntiTheftOnAndSettingsNeedTheCode() throws Exception {
        LicenceSeed.store(host.app, ServiceState.Valid, LicenceSeed.inDays(300));
        host.settle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("intent_show_at", true)).setup().get();
        host.settle();
        TextView title = (TextView) main.findViewById(R.id.tv_title);
        assertEquals(host.app.getString(R.string.atp_title_inactive), title.getText().toString());

        main.findViewById(R.id.button_setup).performClick();
        ShadowActivity.IntentForResult setUp = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AntiTheftSettingUpActivity.class.getName(), setUp.intent.getComponent().getClassName());
        assertEquals(0, setUp.intent.getIntExtra("wizard.extra_type", 1));
        // what the wizard leaves (see SetupPageTest): a code and the device administrator
        FSMSPasswordUtility.changePassword(null, "73915");
        shadowOf(host.app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(host.app, OnDeviceAdminActionReceiver.class));
        shadowOf(main).receiveResult(setUp.intent, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(Feature.ANTI_THEFT.isActive(host.app));
        assertEquals(host.app.getString(R.string.atp_title_active), title.getText().toString());
        Screens.save(main, "at-page-on");

        main.findViewById(R.id.button_settings).performClick();
        host.settle();
        PcSeed.enterInDialog("73915");
        host.settle();
        assertEquals(AntiTheftSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
