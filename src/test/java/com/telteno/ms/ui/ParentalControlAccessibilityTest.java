package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The parental-control page's accessibility row: after the code, its info dialog opens the accessibility settings. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlAccessibilityTest {

    @Test
    public void accessibilityRowLeadsToTheAccessibilitySettings() throws Exception {
        PcSeed.enable();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("intent_show_pc", true)).setup().get();
        Screens.settle();
        main.findViewById(R.id.pc_accessibility_service_item).performClick();
        Screens.settle();
        PcSeed.enterInDialog(PcSeed.CODE);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        Screens.settle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
