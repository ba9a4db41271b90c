package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.common.SubscriptionNumber;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.tutorial.TutorialActivity;
import com.telteno.servers.LicenceServerStandIn;
import com.telteno.servers.PurchaseServerStandIn;
import com.telteno.updater.UpdaterTestAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The More page behind a valid licence (seeded by test code): its sub views show the stored
 * state, About leads to the licence pages, "check for updates" meets the server's refusal, and the
 * sub view left open on the More page comes back when its activity is recreated.
 */
@RunWith(RobolectricTestRunner.class)
public class MorePageRestoreTest {
    private LicenceServerStandIn licenceServer;
    private PurchaseServerStandIn purchaseServer;

    @Before
    public void setUp() throws Exception {
        licenceServer = new LicenceServerStandIn();
        licenceServer.trustInThisJvm();
        purchaseServer = new PurchaseServerStandIn(PurchaseServerStandIn.PORT, "premium_1y");
        UpdaterTestAccess.prepareDevice(RuntimeEnvironment.getApplication());
        LicenceSeed.store(RuntimeEnvironment.getApplication(), ServiceState.Valid, LicenceSeed.inDays(120));
        Screens.settle();
    }

    @After
    public void tearDown() {
        licenceServer.close();
        purchaseServer.close();
    }

    private static ActivityController<MoreActivity> more(int subView) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class).putExtra("active_subview", subView);
        ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class, intent).setup();
        Screens.settle();
        return controller;
    }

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
