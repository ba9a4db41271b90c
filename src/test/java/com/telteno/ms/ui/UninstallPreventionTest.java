package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Behind a valid licence (seeded by test code), with anti-theft on: uninstalling from the More
 * page asks for the security code, and only the right code removes the device administrator and
 * starts the uninstall.
 */
@RunWith(RobolectricTestRunner.class)
public class UninstallPreventionTest extends MorePageHost {
    @Test
    public void uninstallStartsOnlyAfterTheSecurityCode() throws Exception {
        PcSeed.prepare();
        ActivityController<MoreActivity> host = Robolectric.buildActivity(MoreActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoreFragment(), "more").commit();
        Screens.settle();

        host.get().findViewById(R.id.menu_uninstall).performClick();
        Screens.settle();
        PcSeed.enterInDialog("0000");
        assertFalse(PackageUtility.isAdminRemovalRequested());

        host.get().findViewById(R.id.menu_uninstall).performClick();
        Screens.settle();
        PcSeed.enterInDialog(PcSeed.CODE);
        assertTrue(PackageUtility.isAdminRemovalRequested());
        Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PackageUtility.UninstallHelperActivity.class.getName(), uninstall.getComponent().getClassName());
    }
}
