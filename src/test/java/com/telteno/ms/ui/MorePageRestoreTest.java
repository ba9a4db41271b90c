package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.telteno.ms.R;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Behind a valid licence (seeded by test code): the sub view left open on the More page comes back when its activity is recreated.
 */
@RunWith(RobolectricTestRunner.class)
public class MorePageRestoreTest extends MorePageHost {
    @Test
    public void openSubViewOfTheMorePageIsRestoredAfterRecreation() throws Exception {
        // the More page as a fragment in a host that offers in-app billing, as the main screen does
        ActivityController<MoreActivity> host = Robolectric.buildActivity(MoreActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoreFragment(), "more").commit();
        Screens.settle();
        host.get().findViewById(R.id.menu_learnMore).performClick();
        Screens.settle();
        assertNotNull(host.get().findViewById(R.id.list));

        host.recreate();
        Screens.settle();
        ListView faq = (ListView) host.get().findViewById(R.id.list);
        assertNotNull(Screens.texts(host.get()).toString(), faq);
        assertEquals(3, faq.getAdapter().getCount());
    }

}
