package com.telteno.billing.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the store's in-app billing service (API 3) and to the purchase server. Each step runs
 * on its own thread and reports to the observer on the main thread.
 */
public class IabHelper {
    public interface Observer {
        void onQueryRequested(String payload);
        void onProductQueryFinished(IabResult result, LinkedList products);
        void onInventoryFinished(IabResult result, Inventory inventory);
        void onPurchaseFinished(IabResult result, Purchase purchase);
        void onConsumeFinished(Purchase purchase, IabResult result);
        void onVerifying();
    }

    public interface VerifyAndProvisionListener {
        void onVerificationResult(boolean verified);
    }

    static final int PURCHASE_REQUEST_CODE = 10001;
    private static final String TAG = "IabHelper";

    boolean loggingEnabled;
    boolean subscriptionsEnabled;
    InventoryQuery inventoryQuery;
    IInAppBillingService service;

    private final Context context;
    private final Observer observer;
    private final PurchaseServer server;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Purchase> knownPurchases = new HashMap<String, Purchase>();
    private IabResult setupFailure;
    private String purchaseType;
    private ServiceConnection connection;

    public IabHelper(Context context, Observer observer, PurchaseServer server) {
        this.context = context.getApplicationContext();
        this.observer = observer;
        this.server = server;
    }

    /** Binds the billing service; once it answers, a stored inventory query runs and the payload is handed on. */
    public final void startSetup(final String payload) {
        connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService s = IInAppBillingService.Stub.asInterface(binder);
                try {
                    if (s == null || s.isBillingSupported(3, context.getPackageName(), "inapp") != 0) {
                        setupFailure = new IabResult(3, "Billing service unavailable on device.");
                        return;
                    }
                } catch (RemoteException e) {
                    setupFailure = new IabResult(-1001, "RemoteException while setting up in-app billing.");
                    return;
                }
                service = s;
                if (inventoryQuery != null) inventoryQuery.begin();
                if (payload != null) observer.onQueryRequested(payload);
            }

            @Override public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            setupFailure = new IabResult(3, "Billing service unavailable on device.");
        }
    }

    public final void dispose() {
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
    }

    /** Asks the purchase server which products it sells. */
    public final void queryInventory() {
        new Thread(new Runnable() {
            @Override public void run() {
                IabResult result;
                LinkedList products = new LinkedList();
                if (setupFailure != null) {
                    result = setupFailure;
                } else {
                    try {
                        products = server.getProductIds();
                        result = new IabResult(0, "Products listed.");
                    } catch (IabException e) {
                        result = e.result;
                    }
                }
                final IabResult r = result;
                final LinkedList p = products;
                post(new Runnable() { @Override public void run() { observer.onProductQueryFinished(r, p); } });
            }
        }).start();
    }

    /** Reads the owned purchases and the details of the given products from the billing service. */
    public class InventoryQuery {
        private final LinkedList products;

        public InventoryQuery(LinkedList products) {
            this.products = products;
        }

        public final void begin() {
            inventoryQuery = null;
            new Thread(new Runnable() {
                @Override public void run() {
                    Inventory inventory = new Inventory();
                    IabResult result = new IabResult(0, "Inventory refreshed.");
                    try {
                        query("inapp", inventory);
                        if (subscriptionsEnabled) query("subs", inventory);
                    } catch (IabException e) {
                        result = e.result;
                        inventory = null;
                    }
                    final IabResult r = result;
                    final Inventory i = inventory;
                    post(new Runnable() { @Override public void run() { observer.onInventoryFinished(r, i); } });
                }
            }).start();
        }

        private void query(String type, Inventory inventory) throws IabException {
            try {
                String pkg = context.getPackageName();
                Bundle owned = service.getPurchases(3, pkg, type, null);
                int code = owned.getInt("RESPONSE_CODE");
                if (code != 0) throw new IabException(code, "Error refreshing inventory (querying owned items).");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < data.size(); i++) {
                    Purchase p = new Purchase(type, data.get(i), signatures.get(i));
                    inventory.purchaseMap.put(p.sku, p);
                    knownPurchases.put(p.orderId, p);
                }
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(products));
                Bundle details = service.getSkuDetails(3, pkg, type, query);
                code = details.getInt("RESPONSE_CODE");
                if (code != 0) throw new IabException(code, "Error refreshing inventory (querying prices of items).");
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails d = new SkuDetails(type, json);
                    inventory.skuDetails.put(d.productId, d);
                    Purchase owner = (Purchase) inventory.purchaseMap.get(d.productId);
                    if (owner != null) owner.productName = d.title;
                }
            } catch (RemoteException e) {
                throw new IabException(-1001, "Remote exception while refreshing inventory.", e);
            } catch (JSONException e) {
                throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.", e);
            }
        }
    }

    /** Hands a purchase to the purchase server, which checks it and provisions the licence. */
    public final void verifyAndProvision(final String orderId, String token, final String payload, final VerifyAndProvisionListener listener) {
        new Thread(new Runnable() {
            @Override public void run() {
                Purchase p = knownPurchases.get(orderId);
                final boolean verified = p != null && server.verifyPurchase(p.originalJson, p.signature, payload);
                post(new Runnable() { @Override public void run() { listener.onVerificationResult(verified); } });
            }
        }).start();
    }

    public final void consume(final ArrayList<Purchase> purchases) {
        new Thread(new Runnable() {
            @Override public void run() {
                IabResult result = new IabResult(0, "Successful consume.");
                Purchase last = null;
                for (Purchase p : purchases) {
                    last = p;
                    try {
                        int code = service.consumePurchase(3, context.getPackageName(), p.token);
                        if (code != 0) result = new IabResult(code, "Error consuming sku " + p.sku);
                    } catch (RemoteException e) {
                        result = new IabResult(-1001, "Remote exception while consuming sku " + p.sku);
                    }
                }
                final IabResult r = result;
                final Purchase l = last;
                post(new Runnable() { @Override public void run() { observer.onConsumeFinished(l, r); } });
            }
        }).start();
    }

    /** Asks the billing service for the buy screen of one product and opens it. */
    public final void launchPurchaseFlow(Activity activity, String sku, String type, String payload) {
        purchaseType = type;
        IabResult failure;
        try {
            if (service == null) throw new RemoteException("not connected");
            Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, type, payload);
            int code = buy.getInt("RESPONSE_CODE");
            if (code == 0) {
                PendingIntent intent = buy.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(intent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(code, "Unable to buy item");
        } catch (RemoteException e) {
            failure = new IabResult(-1001, "Remote exception while starting purchase flow");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(-1004, "Failed to send intent.");
        }
        if (loggingEnabled) Log.d(TAG, failure.toString());
        observer.onPurchaseFinished(failure, null);
    }

    /** Takes the buy screen's answer; returns false for results of other requests. */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) return false;
        if (resultCode == Activity.RESULT_CANCELED) {
            observer.onPurchaseFinished(new IabResult(-1005, "User canceled."), null);
            return true;
        }
        int code = data == null ? -1008 : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || code != 0) {
            observer.onPurchaseFinished(new IabResult(code != 0 ? code : -1006, "Problem purchasing item."), null);
            return true;
        }
        final Purchase purchase;
        try {
            purchase = new Purchase(purchaseType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (JSONException | NullPointerException e) {
            observer.onPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
            return true;
        }
        knownPurchases.put(purchase.orderId, purchase);
        observer.onVerifying();
        verifyAndProvision(purchase.orderId, purchase.token, purchase.developerPayload, new VerifyAndProvisionListener() {
            @Override public void onVerificationResult(boolean verified) {
                observer.onPurchaseFinished(verified ? new IabResult(0, "Success") : new IabResult(-1003, "Signature verification failed for sku " + purchase.sku), purchase);
            }
        });
        return true;
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    public static String getResponseDesc(int code) {
        String[] billing = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Invalid API request/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helper = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt/-1011:Purchase server error").split("/");
        String[] purchaseServer = ("-2000:Purchase server error/-2001:Purchase server refused the request/"
                + "-2002:Bad purchase server response/-2003:No products offered/-2004:Purchase server error/"
                + "-2005:Purchase server unreachable/-2006:Bad purchase server URL").split("/");
        if (code <= -2000 && code >= -2006) return purchaseServer[-2000 - code];
        if (code <= -1000) return code >= -1011 ? helper[-1000 - code] : code + ":Unknown IAB Helper Error";
        if (code < 0 || code >= billing.length) return code + ":Unknown";
        return billing[code];
    }
}
