/*
 * Builds the More tab: a menu of entries (subscription, updates, learn more, uninstall, optional
 * parental-control review) and, when the layout has a content container, a pane that hosts one
 * sub-view at a time. showSubView is the single place that swaps the hosted AMoreSubView, tearing
 * the old one down and creating the new one for a layout id it records in viewState. The lifecycle
 * callbacks forward dialog, saved-state and activity-result events to that active sub-view. A
 * software-update flag carried in the activity intent is consumed in onCreateView and onResume to
 * jump straight to the updates view. Without a content container, menu clicks open MoreActivity
 * instead.
 */
package com.telteno.ms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telteno.antivirus.AvFeature;
import com.telteno.common.BuildConfiguration;
import com.telteno.common.PackageUtility;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.tracking.TrackingHelper;

/**
 * Fragment class to implement the More + tab.
 */
public class MoreFragment extends BaseFeatureView implements View.OnClickListener {
    /** The tag for this view. */
    private final String TAG = "MoreFragment";
    /**
     * Message code sent with the password dialog request in uninstallApp and matched again in
     * handleMessage; it must differ from the 2 that handleMessage uses for a wrong password.
     */
    private final int REQUESTCODE_PASSWORD = 10;
    /**
     * True while a software-update request read from the intent is still pending; it is passed
     * into UpdatesView and forwarded to MoreActivity.
     */
    private boolean updateCheck = false;
    private ViewGroup contentContainer;
    /**
     * Sub-view currently inflated into contentContainer, or null; its viewState holds the layout
     * id it was created for.
     */
    private AMoreSubView activeSubView = null;
    private boolean hasContentContainer;
    /**
     * Bundle handed to the next sub-view's createView; showSubView discards it once it no longer
     * matches the layout being shown.
     */
    private Bundle savedInstanceState;
    private View updatesButton;

    @Override
    final String getPrefix() {
        return TAG;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View vg = inflater.inflate(R.layout.view_more, container, false);
        UiHelper.noOp();

        // get subscriptionView
        int headerID;
        View subscriptionButton = vg.findViewById(R.id.menu_subscription);
        // When setupScreen returns false the subscription entry and its separator are hidden and
        // the updates view becomes the default sub-view.
        if (UiHelper.setupScreen(getActivity())) {
            subscriptionButton.setOnClickListener(this);
            headerID = R.layout.view_subscription;
        } else {
            subscriptionButton.setVisibility(View.GONE);
            // hide separator above
            View menuSubscription = vg.findViewById(R.id.menu_Separator1);
            menuSubscription.setVisibility(View.GONE);
            // no subscripton --> updates is the starting point
            headerID = R.layout.view_updates;
        }

        updatesButton = vg.findViewById(R.id.menu_updates);
        updatesButton.setOnClickListener(this);

        vg.findViewById(R.id.menu_learnMore).setOnClickListener(this);
        vg.findViewById(R.id.menu_uninstall).setOnClickListener(this);

        View menuReviewContainer = vg.findViewById(R.id.menu_ParentalControlReview);
        // get ParentalControlReview
        FragmentActivity activity = getActivity();
        // The review entry is offered only while parental control is not yet enabled but the build
        // configuration allows it.
        if (!Feature.PARENTAL_CONTROL.isEnabled(activity)
                && BuildConfiguration.getInstance()
                    .resources
                    .getBoolean(R.bool.parentalcontrol_enabled)) {
            menuReviewContainer.setOnClickListener(this);

        } else {
            vg.findViewById(R.id.menu_ParentalControlReviewSeparator).setVisibility(View.GONE);
            menuReviewContainer.setVisibility(View.GONE);
        }

        // Check if SW update triggered.
        Intent intent = getActivity().getIntent();
        updateCheck = intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false);
        if (updateCheck) {
            // Removing the extra and setting the intent back keeps a later recreation or onResume
            // from jumping to updates a second time.
            intent.removeExtra("intent_UpdaterParameterIsSWUpdate");
            getActivity().setIntent(intent);
        }

        contentContainer = (ViewGroup) vg.findViewById(R.id.content_container);
        hasContentContainer = contentContainer != null;
        if (hasContentContainer) {
            // if sw update, show updateCheck directly
            if (updateCheck) {
                // A pending update request wins over any saved sub-view, so the saved bundle is
                // not consulted here.
                showSubView(R.layout.view_updates);
                updateCheck = false;
                return vg;
            }
            this.savedInstanceState = savedInstanceState;
            // show the last window remembered from the saved instance state
            if (savedInstanceState == null) {
                showSubView(headerID);
            } else {
                // A missing key yields 0 and onSaveInstanceState stores -1 when no sub-view was
                // active; both are at most 0 and fall back to headerID.
                int idToShow = savedInstanceState.getInt("active_subview");
                if (idToShow <= 0) {
                    idToShow = headerID;
                }
                showSubView(idToShow);
            }
        }

        // hide the separator and the show-now entry
        View sep2 = vg.findViewById(R.id.menu_Separator2);
        View sep3 = vg.findViewById(R.id.menu_show_now);
        sep2.setVisibility(View.GONE);
        sep3.setVisibility(View.GONE);

        return vg;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // uninstall requested through the fragment arguments
        Bundle args = getArguments();
        if (args != null && args.getBoolean("morefragment.uninstall", false)) {
            // remove so as it appears only once
            getArguments().putBoolean("morefragment.uninstall", false);
            uninstallApp();
        }
    }

    @Override
    public final void onDestroyView() {
        // The sub-view is destroyed and the container emptied so the next onCreateView starts with
        // no stale child views.
        if (activeSubView != null) {
            activeSubView.onDestroyView();
            activeSubView = null;
            contentContainer.removeAllViews();
        }
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Check if SW update triggered.
        Intent intent = getActivity().getIntent();
        // Using updateCheck as the default keeps a flag that is already pending when the intent no
        // longer carries the extra.
        updateCheck = intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", updateCheck);
        if (updateCheck) {
            intent.removeExtra("intent_UpdaterParameterIsSWUpdate");
            getActivity().setIntent(intent);
            // With no embedded pane, onClick with the updates button opens MoreActivity;
            // updateCheck is still true there, so the flag travels in the intent before being
            // cleared.
            if (!hasContentContainer) {
                onClick(updatesButton);
                updateCheck = false;
                return;
            }
            // move UI to updates layout
            if (activeSubView.viewState == R.layout.view_updates) {
                // destroy old subview
                final AMoreSubView view = activeSubView;
                view.hideDialog();
                // destroyView runs from a posted runnable, after the current callback has
                // returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.destroyView();
                    }
                });
                activeSubView = null;
                contentContainer.removeAllViews();
            }
            // show new subview
            savedInstanceState = null;
            showSubView(R.layout.view_updates);
            updateCheck = false;
        }
        if (activeSubView != null) {
            // Brings back the dialog that onPause hid.
            activeSubView.showCurrentDialog();
        }
    }

    @Override
    public final void onPause() {
        if (activeSubView != null) {
            activeSubView.hideDialog();
        }
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (activeSubView != null) {
            // The stored layout id is what onCreateView reads back to restore the same sub-view.
            outState.putInt("active_subview", activeSubView.viewState);
            activeSubView.saveState(outState);
        } else {
            outState.putInt("active_subview", -1);
        }
    }

    @Override
    protected final void dismissDialogOnPause() {
        if (activeSubView != null) {
            activeSubView.suspendDialog();
        }
    }

    @Override
    public final void onActivityResult(final int requestCode,
            final int resultCode,
            final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (activeSubView != null) {
            // Only the request and result codes are passed on; resultData is not.
            activeSubView.dispatchResult(requestCode, resultCode);
        }
    }

    @Override
    public void onClick(final View v) {
        // Entries that act directly return inside the switch; the rest set a layout id and fall
        // through to the sub-view switch below.
        int idToStart = 0;
        switch (v.getId()) {
        case R.id.menu_subscription:
            idToStart = R.layout.view_subscription;
            break;

        case R.id.menu_ParentalControlReview:
            RateAndReviewRequestManager.requestReview(getActivity());
            return;

        case R.id.menu_updates:
            idToStart = R.layout.view_updates;
            break;

        case R.id.menu_learnMore:
            idToStart = R.layout.view_learnmore;
            break;

        case R.id.menu_uninstall:
            uninstallApp();
            return;

        case R.id.menu_show_now:
            UiHelper.openProtectionStatistics(false);
            return;

        default:
            return;
        }
        if (hasContentContainer) {
            // switch UI layout
            showSubView(idToStart);
            final MoreFragment fragment = this;
            // Showing the dialog and tracking are posted so they run after showSubView and the
            // click handling have finished.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (fragment.activeSubView != null) {
                        fragment.activeSubView.showCurrentDialog();
                        TrackingHelper.getInstance().trackEvent(
                                5,
                                activeSubView);
                    }
                }
            });
        } else {
            // open custom activity
            Intent more = new Intent(getActivity(), MoreActivity.class);
            // MoreActivity receives the chosen layout id together with any pending update flag.
            more.putExtra("active_subview", idToStart);
            more.putExtra("intent_UpdaterParameterIsSWUpdate", updateCheck);
            startActivity(more);
        }
    }

    private void uninstallApp() {
        TrackingHelper.getInstance().trackEvent(23);

        FragmentActivity activity = getActivity();
        // True when anti-theft or parental control is enabled; it is passed with the request code
        // to sendDialogMessage.
        boolean featuresEnabled =
                // is anti-theft enabled?
                Feature.ANTI_THEFT.isEnabled(activity)
                // or is parental control enabled?
                || Feature.PARENTAL_CONTROL.isEnabled(activity);

        sendDialogMessage(REQUESTCODE_PASSWORD, featuresEnabled, "uninstall prevention");
    }

    /**
     * Switch content window and load the desired sub-layout.
     * @param viewId resource id
     */
    private void showSubView(final int viewId) {
        if (activeSubView != null) {
            // Reusing the current sub-view for the same id keeps its state and open dialogs
            // intact.
            if (activeSubView.viewState == viewId) {
                // in some cases, we don't want to re-inflate the same view
                return;
            }
            // destroy old subview
            final AMoreSubView view = activeSubView;
            view.hideDialog();
            // The old sub-view's destroyView is deferred to the handler, while its dialog is
            // hidden right away.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.destroyView();
                }
            });
            activeSubView = null;
            contentContainer.removeAllViews();
        }
        // inflate the view
        switch (viewId) {
        case R.layout.view_updates:
            activeSubView = new UpdatesView(getActivity(), updateCheck);
            break;

        case R.layout.view_subscription:
            activeSubView = new SubscriptionView(getActivity());
            break;

        case R.layout.view_learnmore:
            activeSubView = new LearnMoreView(getActivity());
            break;

        case R.layout.view_about:
            activeSubView = new AboutView(getActivity());
            break;

        default:
            activeSubView = null;
            break;
        }
        // prevent the old bundle from restoring a different subview than the one we show now
        if (savedInstanceState != null
                && savedInstanceState.getInt("active_subview") != viewId) {
            savedInstanceState = null;
        }
        if (activeSubView != null) {
            LayoutInflater li =
                    (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            activeSubView.createView(li, contentContainer, savedInstanceState);
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
        case REQUESTCODE_PASSWORD:
            // The password message requests device-admin removal, suspends scanning when the
            // antivirus feature exists, then sends the verification broadcast.
            PackageUtility.requestAdminRemoval();
            // pause scanning during protected operation
            AvFeature feature = RuntimeEngine.getInstance().avFeature;
            if (feature != null) {
                feature.suspendScanning();
            }
            // receiver to report back successful verification
            Intent verificationRequest =
                    new Intent("telteno.CustomBroadcastIntent.password_verification_success");
            verificationRequest.putExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false);
            // In an ordered broadcast the receiver given here runs last, after all other
            // receivers, and starts the uninstall when the action matches.
            MobileSecurityApplication.getInstance().sendOrderedBroadcast(
                    verificationRequest,
                    null,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(final Context context, final Intent intent) {
                            if (intent.getAction().equals(
                                    "telteno.CustomBroadcastIntent.password_verification_success")) {
                                PackageUtility.startUninstall(context);
                            }
                        }
                    },
                    null,
                    -1,
                    null,
                    null);
            break;

        // Message 2 reports a wrong password with a long toast.
        case 2:
            Toast.makeText(
                    this.getActivity(),
                    R.string.uninstall_incorrect_passsword,
                    Toast.LENGTH_LONG)
                    .show();
            break;

        default:
            // Unhandled messages go to the base class; handled ones return true.
            return super.handleMessage(msg);
        }
        return true;
    }
}
