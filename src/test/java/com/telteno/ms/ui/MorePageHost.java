package com.telteno.ms.ui;

import android.content.Intent;

import com.android.vending.billing.UnpaidBillingService;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ServiceState;
import com.telteno.servers.LicenceServerStandIn;
import com.telteno.servers.PurchaseServerStandIn;
import com.telteno.updater.UpdaterTestAccess;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the More page and upgrade tests share: the licence and purchase server stand-ins, the
 * store's billing stand-in, a valid licence seeded by test code, and the More page opened on a sub
 * view. Each test class holds one test,
 * because the program's singletons would carry one test's state into the next.
 */
public abstract class MorePageHost {
    LicenceServerStandIn licenceServer;
    private PurchaseServerStandIn purchaseServer;
    UnpaidBillingService store;

    @Before
    public void setUp() throws Exception {
        licenceServer = new LicenceServerStandIn();
        licenceServer.trustInThisJvm();
        purchaseServer = new PurchaseServerStandIn(PurchaseServerStandIn.PORT, "premium_1y");
        store = UpdaterTestAccess.prepareDevice(RuntimeEnvironment.getApplication());
        LicenceSeed.store(RuntimeEnvironment.getApplication(), ServiceState.Valid, LicenceSeed.inDays(120));
        Screens.settle();
    }

    @After
    public void tearDown() {
        licenceServer.close();
        purchaseServer.close();
    }

    static ActivityController<MoreActivity> more(int subView) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class).putExtra("active_subview", subView);
        ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class, intent).setup();
        Screens.settle();
        return controller;
    }
}
