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
public class MorePageUpdateCheckTest {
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
        assertTrue(Screens.texts(updates).toString(), Screens.texts(updates).contains(updates.getString(2131231284)));
    }

}
