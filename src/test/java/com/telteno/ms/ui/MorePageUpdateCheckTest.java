package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telteno.ms.R;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Behind a valid licence (seeded by test code): "Check for updates" on the More page meets the licence server's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class MorePageUpdateCheckTest extends MorePageHost {
    @Test
    public void checkForUpdatesShowsTheRefusal() throws Exception {
        MoreActivity updates = more(R.layout.view_updates).get();
        updates.findViewById(R.id.pref_check_updates).performClick();
        Intent check = shadowOf(updates).getNextStartedActivityForResult().intent;
        assertEquals(UpdateHelperActivity.class.getName(), check.getComponent().getClassName());
        ActivityController<UpdateHelperActivity> helper = Robolectric.buildActivity(UpdateHelperActivity.class, check).setup();
        for (int i = 0; i < 100 && !helper.get().isFinishing(); i++) {
            Screens.settle();
        }
        assertTrue(helper.get().isFinishing());
        assertEquals(1, licenceServer.requests.size());
        shadowOf(updates).receiveResult(check, shadowOf(helper.get()).getResultCode(), null);
        Screens.settle();
        assertEquals(-23, shadowOf(helper.get()).getResultCode());
        assertTrue(Screens.texts(updates).toString(), Screens.texts(updates).contains(updates.getString(R.string.update_err_m20)));
    }

}
