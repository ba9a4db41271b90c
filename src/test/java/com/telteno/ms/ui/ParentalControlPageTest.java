package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Turning parental control on from its page takes the security code; the page shows the state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParentalControlPageTest {

    private static MainActivity openPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("intent_show_pc", true)).setup().get();
        Screens.settle();
        return main;
    }

    private static void toggleSwitch(MainActivity main) throws Exception {
        ((CheckBox) main.findViewById(R.id.pc_parental_control_switch)
                .findViewById(R.id.fsms_switch_item_checkbox)).performClick();
        Screens.settle();
    }

    @Test
    public void turningParentalControlOnTakesTheSecurityCodeAndThePageShowsItsState() throws Exception {
        Application app = PcSeed.prepare();
        MainActivity main = openPage();
        TextView status = (TextView) main.findViewById(R.id.pc_parental_control_status);
        assertEquals(app.getString(R.string.pc_status_off), status.getText().toString());

        // a wrong code leads nowhere
        toggleSwitch(main);
        PcSeed.enterInDialog("0000");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(Feature.PARENTAL_CONTROL.isActive(app));

        toggleSwitch(main);
        PcSeed.enterInDialog(PcSeed.CODE);
        ShadowActivity.IntentForResult setUp = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AntiTheftSettingUpActivity.class.getName(), setUp.intent.getComponent().getClassName());
        assertEquals(1, setUp.intent.getIntExtra("wizard.extra_type", 0));
        shadowOf(main).receiveResult(setUp.intent, Activity.RESULT_OK, null);
        Screens.settle();

        assertTrue(Feature.PARENTAL_CONTROL.isActive(app));
        assertEquals(app.getString(R.string.pc_status_on), status.getText().toString());
        Screens.save(main, "pc-page-on");
    }
}
