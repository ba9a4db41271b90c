/*
 * A Fragment that runs the in-app billing flow and reports progress through a pluggable
 * UiObserver. `create` packs the settings into the fragment arguments. `onCreate` rebuilds the
 * observer, PurchaseServer and IabHelper from those arguments, so they survive recreation.
 * `startQuery` moves from IDLE to QUERY_PRODUCT_IDS, and the IabHelper callbacks then step through
 * QUERY_SKUS, PURCHASING or VERIFYING and CONSUMING back to IDLE. Observer dialogs are shown only
 * while the fragment is resumed. Otherwise the `uiPending` and `verifyPending` flags hold the
 * update until `onResume`.
 */
package com.telteno.billing.v3;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

public class IabUIHelper extends Fragment implements IabHelper.Observer {
    public enum State {
        IDLE,
        QUERY_PRODUCT_IDS,
        QUERY_SKUS,
        WAIT_USER_PRODUCT_PROMPT,
        PURCHASING,
        VERIFYING,
        CONSUMING
    }

    public static interface UiObserver {
        public void showStatus(int status);
        public void showStatusDialog(int status, FragmentActivity parentActivity);
        public void dismissDialog(FragmentActivity activity);
        public void showPurchaseSuccess(FragmentActivity activity, String productName);
        public void showProductPrompt(FragmentManager fragmentManager);
        public void showProductChooser(FragmentManager fragmentManager, ArrayList skuDetails, String title);
        public void showMessage(String text);
    }

    public IabHelper helper;
    /**
     * Bundle key under which `onSaveInstanceState` stores the state ordinal that `onCreate` reads
     * back.
     */
    private final String stateKey = "state";
    public State state;
    public UiObserver observer;

    /**
     * True between `onResume` and `onPause`. Each UI call that needs an activity checks it first.
     */
    private boolean resumed;
    /**
     * Set by `onVerifying` and cleared when a purchase fails or a consume finishes. If it is still
     * set at `onResume`, status dialog 4 is shown once.
     */
    private boolean verifyPending;
    /**
     * Records that a result arrived while paused, so that `onResume` dismisses the stale dialog.
     */
    private boolean uiPending;
    private boolean loggingEnabled;
    public String payload;

    /**
     * Android recreates fragments through a public no-argument constructor, which is why all
     * settings travel in the arguments set by `create`.
     */
    public IabUIHelper() { }

    /**
     * The keys written here must match those `onCreate` reads. The payload and one-id token start
     * null, subscriptions and logging start off, `subscriberId` is stored under "type" and
     * `buildVersion` under "uuid".
     */
    public static final IabUIHelper create(String url, int subscriberId, String appId, Class<? extends UiObserver> observerClass, String buildVersion) {
        IabUIHelper instance = new IabUIHelper();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("type", subscriberId);
        args.putString("appid", appId);
        args.putString("payload", null);
        args.putSerializable("observer", observerClass);
        args.putString("oneidtoken", null);
        args.putBoolean("enablesubscriptions", false);
        args.putString("uuid", buildVersion);
        args.putBoolean("enablellog", false);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loggingEnabled = getArguments().getBoolean("enablellog");
        // A Class object is Serializable, so the observer type fits in the Bundle. `newInstance`
        // needs a public no-argument constructor, and any failure is rethrown unchecked, which
        // aborts creation.
        Class<? extends UiObserver> cl = (Class<? extends UiObserver>) getArguments().getSerializable("observer");
        try {
            observer = cl.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        payload = getArguments().getString("payload");

        String url = getArguments().getString("url");
        int subscriberId = getArguments().getInt("type");
        String appId = getArguments().getString("appid");
        String oneidtoken = getArguments().getString("oneidtoken");
        boolean enableSubscriptions = getArguments().getBoolean("enablesubscriptions");

        PurchaseServer server = PurchaseServer.create(url, subscriberId, appId, oneidtoken, getArguments().getString("uuid"));
        server.enabled = loggingEnabled;

        // The saved int is an index into `State.values()`, so reordering the enum would restore
        // the wrong case. Only WAIT_USER_PRODUCT_PROMPT reopens the product prompt. Every other
        // state just dismisses a leftover dialog, because `state` is reset to IDLE below and no
        // interrupted step is resumed.
        if (savedInstanceState != null) {
            // restore the UI for the saved state
            final State[] values = State.values();
            switch (values[savedInstanceState.getInt(stateKey)]) {
                case QUERY_PRODUCT_IDS: case QUERY_SKUS: case PURCHASING: case VERIFYING: case CONSUMING: case IDLE:
                    observer.dismissDialog(getActivity());
                    break;
                case WAIT_USER_PRODUCT_PROMPT:
                    observer.showProductPrompt(getFragmentManager());
                    break;
            }
        }

        state = State.IDLE;
        helper = new IabHelper(getActivity(), this, server);
        helper.loggingEnabled = loggingEnabled;
        helper.subscriptionsEnabled = enableSubscriptions;
        helper.startSetup(payload);
    }

    /**
     * Does nothing before `onCreate` has built the helper, or while a flow is running, so two
     * queries never overlap.
     */
    public final void startQuery(String payload) {
        if (helper == null) return;
        if (state != State.IDLE) return;

        this.payload = payload;
        state = State.QUERY_PRODUCT_IDS;
        observer.showStatusDialog(0, getActivity());
        helper.queryInventory();
    }

    @Override public final void onQueryRequested(String payload) {
        // A null payload is ignored, so a query starts only when the helper supplies one.
        if (payload != null) startQuery(payload);
    }

    @Override public final void onProductQueryFinished(IabResult result, LinkedList products) {
        // Callbacks that arrive before `onCreate` has built the helper are dropped. The same guard
        // opens every callback below.
        if (helper == null) return;

        Assert.assertTrue(state == State.QUERY_PRODUCT_IDS);
        if (result.responseCode != 0) {
            state = State.IDLE;
            if (resumed) {
                observer.dismissDialog(getActivity());
                observer.showStatusDialog(1, getActivity());
            } else {
                // While paused, only the flag is set. The failure dialog is not replayed later,
                // and `onResume` just clears the old dialog.
                uiPending = true;
            }
            return;
        }
        // An empty product list is reported as success with a null product name, and no inventory
        // query is made.
        if (products.isEmpty()) {
            state = State.IDLE;
            observer.showPurchaseSuccess(getActivity(), null);
            return;
        }
        state = State.QUERY_SKUS;
        // start the inventory query right away if the billing service is already connected
        helper.inventoryQuery = helper.new InventoryQuery(products);
        if (helper.service != null) {
            helper.inventoryQuery.begin();
        }
    }

    @Override public final void onInventoryFinished(IabResult result, Inventory inventory) {
        if (helper == null) return;
        // Results that arrive after the flow has already returned to IDLE are dropped.
        if (state == State.IDLE) {
            return;
        }

        Assert.assertTrue(state == State.QUERY_SKUS);
        if (result.responseCode != 0) {
            if (resumed) {
                observer.dismissDialog(getActivity());
                // -1003 is the same code the verification listener uses for a failed signature. It
                // and -1011 each get their own status dialog, and every other failure gets status
                // 1.
                switch (result.responseCode) {
                    case -1003:
                        observer.showStatusDialog(3, getActivity());
                        break;
                    case -1011:
                        observer.showStatusDialog(5, getActivity());
                        break;
                    default:
                        observer.showStatusDialog(1, getActivity());
                        break;
                }
                state = State.IDLE;
            } else {
                uiPending = true;
                state = State.IDLE;
            }
            return;
        }
        // clear unconsumed inapp purchases before doing anything else.
        ArrayList<Purchase> toConsume = new ArrayList<>();
        // A subscription comes first. The loop returns on the first one, so any non-subscription
        // items gathered before it are not consumed in this pass.
        for (final Purchase p : new ArrayList<Purchase>(inventory.purchaseMap.values())) {
            if (p.itemType.equals("subs")) {
                // subscription purchases should be supplied to the server for verification and provisioning
                final Purchase purchase = p;
                String purchasePayload = Purchase.buildPayload(payload);
                Purchase.buildPayload(purchase.signature);

                state = State.PURCHASING;
                // `onVerifying` asserts PURCHASING and moves on to VERIFYING, so this assignment
                // has to come first.
                onVerifying();
                helper.verifyAndProvision(purchase.orderId, purchase.token, purchasePayload, new IabHelper.VerifyAndProvisionListener() {
                    @Override public final void onVerificationResult(boolean verified) {
                        if (!verified) {
                            IabResult result = new IabResult(-1003, "Signature verification failed for sku " + purchase.sku);
                            IabUIHelper.this.onPurchaseFinished(result, purchase);
                            return;
                        }
                        IabUIHelper.this.onPurchaseFinished(new IabResult(0, "Success"), purchase);
                    }
                });
                return;
            } else {
                toConsume.add(p);
            }
        }
        // Leftover purchases are consumed before any new purchase is offered. The flow then
        // continues in `onConsumeFinished`.
        if (toConsume.size() > 0) {
            state = State.CONSUMING;
            helper.consume(toConsume);
            return;
        }
        if (resumed) {
            observer.dismissDialog(getActivity());
            List<SkuDetails> details = new ArrayList<SkuDetails>(inventory.skuDetails.values());
            // Zero SKU details shows status 2, exactly one starts the purchase flow straight away,
            // and two or more open a chooser that waits in WAIT_USER_PRODUCT_PROMPT with the
            // fragment tag as its title.
            if (details.size() == 0) {
                observer.showStatusDialog(2, getActivity());
                state = State.IDLE;
                return;
            }
            if (details.size() == 1) {
                state = State.PURCHASING;
                observer.showMessage(details.get(0).productId);
                helper.launchPurchaseFlow(getActivity(), details.get(0).productId, details.get(0).type, payload);
                return;
            }
            state = State.WAIT_USER_PRODUCT_PROMPT;
            observer.showProductChooser(getFragmentManager(), new ArrayList(inventory.skuDetails.values()), getTag());
        } else {
            // While paused, nothing is offered and the flow returns to IDLE. The user has to start
            // again after `onResume`.
            uiPending = true;
            state = State.IDLE;
        }
    }

    @Override public final void onPurchaseFinished(IabResult result, Purchase purchase) {
        if (helper == null) return;

        Assert.assertTrue(state == State.PURCHASING || state == State.VERIFYING);

        if (result.responseCode != 0) {
            // Only the verification step left a dialog open, so only then is it dismissed or
            // marked pending.
            if (state == State.VERIFYING) {
                if (resumed) {
                    observer.dismissDialog(getActivity());
                } else {
                    uiPending = true;
                }
            }
            // Resumed and paused use different status numbers for the same code. For example,
            // -1005 shows dialog 7 when resumed but status 4 when paused.
            switch (result.responseCode) {
                case -1003: {
                    if (resumed) {
                        observer.showStatusDialog(3, getActivity());
                    } else {
                        observer.showStatus(3);
                    }
                    break;
                }
                case -1005: {
                    if (resumed) {
                        observer.showStatusDialog(7, getActivity());
                    } else {
                        observer.showStatus(4);
                    }
                    break;
                }
                default: {
                    if (resumed) {
                        observer.showStatusDialog(1, getActivity());
                    } else {
                        observer.showStatus(2);
                    }
                    break;
                }
            }
            state = State.IDLE;
            // Clearing this keeps `onResume` from showing the verification status for a purchase
            // that has already failed.
            verifyPending = false;
            return;
        }
        // The state is set before the branch because `onConsumeFinished` asserts CONSUMING.
        state = State.CONSUMING;
        // A subscription is never consumed. A synthetic success result sends it straight down the
        // normal consume-success path.
        if (purchase != null && purchase.itemType.equals("subs")) {
            onConsumeFinished(purchase, new IabResult(0, "Don't consume 'subs' item."));
            return;
        }
        ArrayList<Purchase> unconsumed = new ArrayList<>();
        unconsumed.add(purchase);
        helper.consume(unconsumed);
    }

    /**
     * Ends every successful purchase. The dialog is dismissed, or marked pending while paused, and
     * then success or failure is reported depending on the consume result.
     */
    @Override public final void onConsumeFinished(Purchase purchase, IabResult result) {
        if (helper == null) return;
        Assert.assertTrue(state == State.CONSUMING);
        verifyPending = false;
        state = State.IDLE;
        if (resumed) {
            observer.dismissDialog(getActivity());
        } else {
            uiPending = true;
        }
        if (result.responseCode == 0) {
            if (resumed) {
                observer.showPurchaseSuccess(getActivity(), purchase.productName);
            } else {
                observer.showStatus(1);
            }
        } else {
            if (resumed) {
                observer.showStatusDialog(1, getActivity());
            } else {
                observer.showStatus(2);
            }
        }
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;

        // Each flag is consumed once here, so the deferred UI runs at most once per pause.
        if (verifyPending) {
            verifyPending = false;
            observer.showStatusDialog(4, getActivity());
        }
        if (uiPending) {
            uiPending = false;
            observer.dismissDialog(getActivity());
        }
    }

    @Override public final void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override public final void onVerifying() {
        if (helper == null) return;
        Assert.assertTrue(state == State.PURCHASING);
        state = State.VERIFYING;
        verifyPending = true;
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        // Only the state ordinal is saved. The helper and the observer are rebuilt from the
        // arguments in `onCreate`.
        outState.putInt(stateKey, state.ordinal());
    }
}
