package com.telteno.ms.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.telteno.billing.v3.IabUIHelper;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

/**
 * Keeps the in-app billing fragment (IabUIHelper) of an activity: adds it when a page with a
 * purchase choice appears, starts the purchase for that page, passes the store's answer on and
 * removes the fragment again.
 */
public class IabActivityHelper {
    /**
     * Implemented by the activities that host purchase pages.
     */
    public interface IIabWrapper {
        void onIabSetupReady();

        void onUpgradeFragmentRequested(UpgradeFragment upgradeFragment);

        void onIabDisposeRequested();

        default void launchPurchase(UpgradeFragment upgradeFragment) {
            onUpgradeFragmentRequested(upgradeFragment);
        }

        default void bindIabService() {
            onIabSetupReady();
        }

        default void unbindIabService() {
            onIabDisposeRequested();
        }
    }

    private static final String FRAGMENT_TAG = "iab_ui_helper";

    private IPurchaseOperationStartedListener purchaseListener;

    /**
     * Adds the billing fragment once, and only when the build offers in-app purchase.
     */
    public final void setup(FragmentActivity activity) {
        Resources resources = activity.getResources();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (!UiHelper.hasInAppPurchaseOption(resources) || fragmentManager.findFragmentByTag(FRAGMENT_TAG) != null) {
            return;
        }
        IabUIHelper helper = IabUIHelper.create(resources.getString(2131231827), resources.getInteger(2131623956),
                resources.getString(2131231828), BillingUIObserver.class,
                ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_USER_UUID));
        // It has no view; held by the content view, so that a page layout's <fragment>, which
        // support-v4 also looks up as a fragment without a container, does not find it.
        fragmentManager.beginTransaction().add(android.R.id.content, helper, FRAGMENT_TAG).commit();
    }

    /**
     * Starts the purchase for the licence in use; the page (may be null) hears when it has ended.
     */
    public final void handleUpgradeFragment(FragmentActivity activity, UpgradeFragment upgradeFragment) {
        purchaseListener = upgradeFragment;
        setup(activity);
        activity.getSupportFragmentManager().executePendingTransactions();
        IabUIHelper helper = find(activity);
        if (helper == null) {
            finishPurchaseOperation();
            return;
        }
        helper.startQuery(FsmsUpdateInformation.getInstance(activity).getLicenseKey());
    }

    public final boolean handleActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        IabUIHelper helper = find(activity);
        if (helper == null || helper.helper == null || !helper.helper.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        }
        finishPurchaseOperation();
        return true;
    }

    public final void dispose(FragmentActivity activity) {
        IabUIHelper helper = find(activity);
        purchaseListener = null;
        if (helper == null) {
            return;
        }
        if (helper.helper != null) {
            helper.helper.dispose();
        }
        activity.getSupportFragmentManager().beginTransaction().remove(helper).commitAllowingStateLoss();
    }

    private void finishPurchaseOperation() {
        if (purchaseListener != null) {
            purchaseListener.onPurchaseOperationFinished();
        }
    }

    private static IabUIHelper find(FragmentActivity activity) {
        return (IabUIHelper) activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }
}
