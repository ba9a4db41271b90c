package com.telteno.billing.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.android.vending.billing.UnpaidBillingService;
import com.telteno.servers.PurchaseServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase flow of the billing fragment against the stand-ins: the purchase server lists the
 * products, the billing service prices them and takes no payment.
 */
@RunWith(RobolectricTestRunner.class)

public class InAppPurchaseUnpaidTest {
    /** Records what the billing fragment asks its UI to show. */
    public static class RecordingObserver implements IabUIHelper.UiObserver {
        static final List<String> shown = new ArrayList<String>();

        @Override public void showStatus(int status) { shown.add("status " + status); }
        @Override public void showStatusDialog(int status, FragmentActivity activity) { shown.add("dialog " + status); }
        @Override public void dismissDialog(FragmentActivity activity) { }
        @Override public void showPurchaseSuccess(FragmentActivity activity, String productName) { shown.add("success " + productName); }
        @Override public void showProductPrompt(FragmentManager fragmentManager) { }
        @Override public void showProductChooser(FragmentManager fragmentManager, ArrayList skuDetails, String title) { shown.add("chooser " + skuDetails.size()); }
        @Override public void showMessage(String text) { }
    }

    private PurchaseServerStandIn purchaseServer;
    private UnpaidBillingService billing;

    @Before
    public void setUp() throws Exception {
        RecordingObserver.shown.clear();
        purchaseServer = new PurchaseServerStandIn(0, "premium_1y", "premium_2y");
        billing = new UnpaidBillingService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    @After
    public void tearDown() {
        purchaseServer.close();
    }

    @Test
    public void aChosenProductStaysUnpaid() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        IabUIHelper fragment = IabUIHelper.create(purchaseServer.baseUrl(), 1, "FSMS", RecordingObserver.class, null);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "iab").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        fragment.startQuery("ABCD-EFGH-IJKL");
        waitFor("chooser 2");
        assertEquals(IabUIHelper.State.WAIT_USER_PRODUCT_PROMPT, fragment.state);

        // the user picks a product, as the product list does
        fragment.state = IabUIHelper.State.PURCHASING;
        fragment.helper.launchPurchaseFlow(activity, "premium_1y", "inapp", fragment.payload);

        assertEquals("[premium_1y]", billing.buyRequests.toString());
        assertEquals("dialog 1", RecordingObserver.shown.get(RecordingObserver.shown.size() - 1));
        assertEquals(IabUIHelper.State.IDLE, fragment.state);
        assertTrue(purchaseServer.requests.get(0).startsWith("getProducts"));
        assertEquals(1, purchaseServer.requests.size());
    }

    private static void waitFor(String entry) throws InterruptedException {
        for (int i = 0; i < 200 && !RecordingObserver.shown.contains(entry); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(RecordingObserver.shown.toString(), RecordingObserver.shown.contains(entry));
    }
}
