package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.telteno.core.SubscriptionManager;
import com.telteno.ms.Chain;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Buying on the upgrade page, opened from the drawer: it offers the build's purchase choices (in-app purchase, code); the
 * in-app purchase asks the purchase server for its product, the store's billing stand-in takes no
 * payment, the page says so and the subscription stays as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradePurchaseTest extends MorePageHost {

    @Test
    public void inAppPurchaseStaysUnpaidAndThePageSaysSo() throws Exception {
        Chain chain = Chain.fromLauncher("upgrade");
        MainActivity main = (MainActivity) chain.current;
        // the drawer's header image opens the upgrade page
        main.findViewById(R.id.headerStatusImageView).performClick();
        Screens.settle();
        assertEquals(PageType.SUBSCRIBE, main.pageNavigator.currentPage);
        // the build's choices: buy in the app, or enter a subscription code
        assertEquals(View.VISIBLE, main.findViewById(R.id.bBuySubscription).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bUpgradeButton).getVisibility());
        main.findViewById(R.id.bBuySubscription).performClick();
        for (int i = 0; i < 100 && store.buyRequests.isEmpty(); i++) {
            Screens.settle();
        }
        assertEquals("[premium_1y]", store.buyRequests.toString());
        Screens.settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("iab_dialog_purchase"));
        assertEquals(ServiceState.Valid, SubscriptionManager.getInstance().getServiceState());
    }
}
