package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.telteno.ms.LicenceSeed;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ServiceState;
import com.telteno.updater.UpdaterTestAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * An expired subscription (seeded by test code): the expired screen of a build that needs no
 * activation code offers the trial's way on and hands the choice back to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeExpiredTest {
    @Test
    public void expiredScreenOffersWhatTheBuildDecidesAndReturnsTheChoice() throws Exception {
        UpdaterTestAccess.prepareDevice(RuntimeEnvironment.getApplication());
        LicenceSeed.store(RuntimeEnvironment.getApplication(), ServiceState.Valid, LicenceSeed.inDays(-3));
        Screens.settle();

        ActivityController<SafeExpiredActivity> controller = Robolectric.buildActivity(SafeExpiredActivity.class).setup();
        Screens.settle();
        SafeExpiredActivity expired = controller.get();
        // this build needs no activation code, so the screen treats the licence as a trial
        DialogFragment dialog = (DialogFragment) expired.getSupportFragmentManager().findFragmentByTag("dlg.expired.trial");
        assertNotNull(dialog);
        assertTrue(Screens.texts(expired).toString(), Screens.texts(expired).contains(expired.getString(R.string.trial_ended_title)));

        dialog.getView().findViewById(R.id.fullscreen_dialog_exit_button).performClick();
        Screens.settle();
        assertTrue(expired.isFinishing());
        assertEquals(-12, shadowOf((Activity) expired).getResultCode());
    }
}
