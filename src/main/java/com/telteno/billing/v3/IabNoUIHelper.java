/*
 * Runs the billing check without any UI, and reports the end of each flow to the UpdateManager.
 * The constructor builds a PurchaseServer with `enabled` set to false and an IabHelper that calls
 * back into this object, then starts setup with a null payload. The public `state` field orders
 * the callbacks. A finished product query creates the inventory query. A finished inventory hands
 * the first subscription purchase to `verifyAndProvision`, whose listener ends in
 * `onPurchaseFinished`. Assertions check that each callback arrives in the state the previous step
 * left.
 */
package com.telteno.billing.v3;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.updater.UpdateManager;

import java.util.ArrayList;
import java.util.LinkedList;

import junit.framework.Assert;

public class IabNoUIHelper implements IabHelper.Observer {
    /**
     * Always false, and copied into the helper so that it logs nothing.
     */
    private final boolean loggingEnabled = false;

    public enum State {
        IDLE,
        QUERY_PRODUCT_IDS,
        QUERY_SKUS,
        WAIT_USER_PRODUCT_PROMPT,
        PURCHASING,
        VERIFYING,
        CONSUMING
    }

    public interface IabReceiptDeliveryObserver {
        public void onReceiptDelivered();
    }

    public final IabHelper helper;
    /**
     * This is public and changed only by the callbacks below. The product query callback needs it
     * to be QUERY_PRODUCT_IDS, which this class never sets itself.
     */
    public State state;
    public final UpdateManager updateManager;

    /**
     * This is sent unchanged as the payload of `verifyAndProvision`. The shown code never assigns
     * it, so it stays null unless a caller sets it.
     */
    public String payload;

    public IabNoUIHelper(MobileSecurityApplication app, String url, int subscriberId, String appId, UpdateManager um, String buildVersion) {
        PurchaseServer server = PurchaseServer.create(url, subscriberId, appId, null, buildVersion);
        // Turned off here, unlike the UI helper, where it follows the logging flag.
        server.enabled = false;
        helper = new IabHelper(app, this, server);
        helper.loggingEnabled = loggingEnabled;
        updateManager = um;

        helper.startSetup((String) null);
        state = State.IDLE;
    }

    /**
     * Query requests from the helper are ignored, so no query starts from this callback.
     */
    @Override public final void onQueryRequested(String payload) {
    }

    @Override public final void onProductQueryFinished(IabResult result, LinkedList products) {
        Assert.assertTrue(state == State.QUERY_PRODUCT_IDS);
        // Any nonzero response code ends the flow at once, and the UpdateManager is told that
        // billing is done.
        if (result.responseCode != 0) {
            state = State.IDLE;
            updateManager.onBillingDone();
            return;
        }
        state = State.QUERY_SKUS;
        // start the inventory query right away if the billing service is already connected
        helper.inventoryQuery = helper.new InventoryQuery(products);
        // When the service is not connected yet, the query is only stored in
        // `helper.inventoryQuery` and is not begun here.
        if (helper.service != null) {
            helper.inventoryQuery.begin();
        }
    }

    @Override public final void onInventoryFinished(IabResult result, Inventory inventory) {
        Assert.assertTrue(state == State.QUERY_SKUS);
        // Only the first purchase whose `itemType` is "subs" is handled, because the method
        // returns after starting its verification. Other items are skipped. A null or empty
        // inventory falls through to `onBillingDone`.
        if (inventory != null) for (final Purchase p : new ArrayList<Purchase>(inventory.purchaseMap.values())) {
            if (p.itemType.equals("subs")) {
                // subscription
                state = State.PURCHASING;
                Assert.assertTrue(state == State.PURCHASING);
                state = State.VERIFYING;
                // The listener turns a failed check into an IabResult with code -1003 and a true
                // check into code 0. Both go to `onPurchaseFinished`, whose assertion accepts the
                // VERIFYING state set just above.
                helper.verifyAndProvision(p.orderId, p.token, payload, new IabHelper.VerifyAndProvisionListener() {
                    @Override public final void onVerificationResult(boolean verified) {
                        if (!verified) {
                            IabResult result = new IabResult(-1003, "Signature verification failed for sku " + p.sku);
                            IabNoUIHelper.this.onPurchaseFinished(result, p);
                            return;
                        }
                        IabNoUIHelper.this.onPurchaseFinished(new IabResult(0, "Success"), p);
                    }
                });
                return;
            }
        }
        updateManager.onBillingDone();
    }

    /**
     * The result is not inspected. Success and failure both end the flow and return the state to
     * IDLE.
     */
    @Override public final void onPurchaseFinished(IabResult result, Purchase purchase) {
        Assert.assertTrue(state == State.PURCHASING || state == State.VERIFYING);

        updateManager.onBillingDone();
        state = State.IDLE;
    }

    @Override public final void onConsumeFinished(Purchase purchase, IabResult result) {
        Assert.assertTrue(state == State.CONSUMING);
        updateManager.onBillingDone();
        state = State.IDLE;
    }

    @Override public final void onVerifying() {
        Assert.assertTrue(state == State.PURCHASING);
        state = State.VERIFYING;
    }
}
