/*
 * Shows the anti-theft feature page and keeps its title, description, status icon and buttons in
 * step with feature, demo, activation and SMS state. onResume registers a settings listener and a
 * location broadcast receiver and then refreshes; onPause unregisters both, so the two must stay
 * paired. Setting changes and location broadcasts do not redraw directly; they queue refreshWhat,
 * which handleMessage turns into refreshState. The setup wizard flows from onClick through
 * onActivityResult into wizardResult. The next refreshState consumes that flag and, if the feature
 * is still inactive, schedules a check that shows an error dialog.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.antitheft.LocateFeature;
import com.telteno.common.BuildConfiguration;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.SmsStateKeeper;

public class AntiTheftFragment extends BaseFeatureView implements View.OnClickListener,
        AntiTheftSettings.OnSettingChangedListener, AppDialog.IDialogListener, Handler.Callback {

    /**
     * Returned from getPrefix as this view's identifier.
     */
    private final String fragmentTag = "AntiTheftFragment";
    /**
     * Kept from onAttach for the clickable span, which opens quick tips through it.
     */
    private Activity hostActivity;
    private FsmsButton enableButton;
    private FsmsButton settingsButton;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView iconView;
    private ImageView statusIcon;

    private FsmsButton setupButton;

    private Space spacer;

    /**
     * True after the setup wizard returned RESULT_OK. It is saved across recreation and cleared by
     * refreshState once it has been used or the feature is already active.
     */
    private boolean wizardResult;

    /**
     * Set when the wizard is launched. On the next onPause it triggers
     * updateGcmRegistration(false) and is then cleared, so the call happens once per launch.
     */
    private boolean awaitingSetupResult;
    
    /**
     * Dialog key used for the error dialog shown when the feature is still inactive after the
     * wizard succeeded.
     */
    private final String errorDialogKey = "atFrag.dialog_error_ip_at_failed";

    private final String wizardResultKey = "atFrag.wizard_result";

    /**
     * Message codes for handleMessage. They must differ from each other, from the literal case 2
     * and from codes the base class handles through the default branch.
     */
    private final int openSettingsWhat = 20;
    private final int refreshWhat = 30;
    
    private final int checkWhat = 50;

    /**
     * Any broadcast with the registered action only queues a refresh, so the redraw runs on the
     * handler's thread.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            handler.sendEmptyMessage(refreshWhat);
        }
    };
    
	@Override
	final String getPrefix() {
		return fragmentTag;
	}

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        final View inflatedView = inflater.inflate(R.layout.at_feature_page, container, false);
        UiHelper.noOp();

        spacer = (Space) inflatedView.findViewById(R.id.spacer);
        enableButton = (FsmsButton) inflatedView.findViewById(R.id.button_enable);
        enableButton.setOnClickListener(this);
        settingsButton = (FsmsButton) inflatedView.findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(this);
        setupButton = (FsmsButton) inflatedView.findViewById(R.id.button_setup);
        setupButton.setOnClickListener(this);
        descriptionView = (TextView) inflatedView.findViewById(R.id.description_text);
        titleView = (TextView) inflatedView.findViewById(R.id.tv_title);
        iconView = (ImageView) inflatedView.findViewById(R.id.at_icon);
        iconView.setImageResource(R.drawable.feature_at_grey);
        statusIcon = (ImageView) inflatedView.findViewById(R.id.status_icon);

        // Restores a pending wizard result so the post-wizard check still runs after the fragment
        // is recreated.
        if (savedInstanceState!=null){
        	wizardResult = savedInstanceState.getBoolean(wizardResultKey);
        }
        return inflatedView;
    }
    
    @Override
    public final void onAttach(final Activity activity) {

        super.onAttach(activity);

        hostActivity = activity;
    }

    @Override
    public final void onResume() {

        // The listener and receiver are registered before refreshState, so changes arriving after
        // this point also trigger a redraw.
        super.onResume();
        makeLinksClickable(descriptionView);
        AntiTheft.getInstance().getSettings().addListener(this);
        getActivity().registerReceiver(locationReceiver, new IntentFilter("BROADCAST_LOCATION_SETTINGS_CHANGED"));
        FeatureViewTitleTextSizeSetter.setFeatureTextSize(titleView);

        refreshState();
    }

    @Override
    public final void onPause() {

        // Must mirror the registration in onResume, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        AntiTheft.getInstance().getSettings().removeListener(this);
        getActivity().unregisterReceiver(locationReceiver);
        if (awaitingSetupResult) {
            RuntimeEngine.getInstance().updateGcmRegistration(false);
            awaitingSetupResult = false;
        }
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putBoolean(wizardResultKey, wizardResult);
    }

    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {

        // share show disabled toast functionality
        if (UiHelper.showDisabledToast(getActivity(), view)) {
            // When a disabled-state toast was shown for this view, the click is consumed and no
            // button action runs.
            return;
        }

        if (view.getId() == setupButton.getId()) {
            final Intent intent = new Intent(getActivity(), AntiTheftSettingUpActivity.class);
            intent.putExtra("wizard.extra_type", 0);
            // Request code 300 is the code onActivityResult checks for the wizard's answer.
            startActivityForResult(intent, 300);
            awaitingSetupResult = true;
        } else if (view.getId() == enableButton.getId()) {
            onSafeLoginClicked();
        } else if (view.getId() == settingsButton.getId()) {
            // Opening settings goes through a message; handleMessage's openSettingsWhat branch
            // starts the settings activity.
            sendDialogMessage(openSettingsWhat, true, null);
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 300) {
            // Only the wizard's request is handled. Its success flag is stored for the next
            // refreshState and posted to the runtime as the anti-theft feature change.
            wizardResult = resultCode == Activity.RESULT_OK;
            RuntimeEngine.getInstance().postFeatureChange(Feature.ANTI_THEFT.ordinal(), wizardResult);
        }
    }

    private void refreshState() {

        // A non-empty demo license key resource means demo mode is configured.
        final String demoSubscription = BuildConfiguration.getInstance().mApplication.getString(R.string.ms_licensekey_demo);
        final boolean demoConfigured = !demoSubscription.isEmpty();
        final boolean isActivationRequired = BuildConfiguration.getInstance().requiresActivation();
        final boolean isFeatureActivated = Feature.ANTI_THEFT.isActive(getActivity());
        final boolean isSmsActivated = SmsStateKeeper.getInstance().isSmsActivated(getActivity());

        // For example, active feature with demo on, activation not required and no SMS gives true
        // && (false || false || false) = false, so the grey status icon is shown. Without demo, an
        // active feature is always fully set up.
        final boolean everythingSetup = isFeatureActivated && (!demoConfigured || isActivationRequired || isSmsActivated);

        final String titleText;
        final String descriptionText;
        // For an active feature, the enable button appears only in demo mode without required
        // activation; otherwise a spacer takes its place. Any pending post-wizard check is
        // cancelled, since the feature is already active.
        if (isFeatureActivated) {
            if (demoConfigured && !isActivationRequired) {
                spacer.setVisibility(View.GONE);
                enableButton.setVisibility(View.VISIBLE);
            } else {
                spacer.setVisibility(View.VISIBLE);
                enableButton.setVisibility(View.GONE);
            }
            settingsButton.setVisibility(View.VISIBLE);
            setupButton.setVisibility(View.GONE);
            handler.removeMessages(checkWhat);
            wizardResult = false;
            // With demo configured, the text depends on whether activation is required and on SMS
            // state. The inactive-demo text is used when activation is not required and the device
            // is not SMS-activated.
            if (demoConfigured) {
                if (isActivationRequired) {
                    titleText = getString(R.string.atp_title_active);
                    if (isSmsActivated) {
                        descriptionText = getString(R.string.atp_description_active_activation_required_sms_activated, getString(R.string.atrp_title));
                    } else {
                        descriptionText = getString(R.string.atp_description_active_activation_required_sms_not_activated, getString(R.string.atrp_title));
                    }
                } else {
                    if (isSmsActivated) {
                        titleText = getString(R.string.atp_title_active);
                        descriptionText = getString(R.string.atp_description_active_configured_sms_activated, getString(R.string.atrp_title));
                    } else {
                        titleText = getString(R.string.atp_title_inactive);
                        descriptionText = getString(R.string.atp_description_inactive_demo_not_activated, getString(R.string.atrp_title));
                    }
                }
            } else {
                titleText = getString(R.string.atp_title_active);
                descriptionText = getString(R.string.atp_description_active_no_parameters);
            }
        } else {
            titleText = getString(R.string.atp_title_inactive);
            // An inactive feature in demo mode without activation and without SMS offers the
            // enable button. Every other inactive case offers the setup button, editable only when
            // the remote anti-theft setting is on.
            if (demoConfigured && !isActivationRequired && !isSmsActivated) {
                descriptionText = getString(R.string.atp_description_inactive_demo_not_activated, getString(R.string.atrp_title));
                spacer.setVisibility(View.VISIBLE);
                enableButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.GONE);
                setupButton.setVisibility(View.GONE);
            } else {
                descriptionText = getString(R.string.atp_description_inactive);
                spacer.setVisibility(View.VISIBLE);
                enableButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.GONE);
                setupButton.setVisibility(View.VISIBLE);
                setupButton.setEditable(AntiTheft.getInstance().getSettings().readSetting(AntiTheftSettings.Key.ENABLE_REMOTE_ANTITHEFT));
            }
            // The wizard result is used once: the flag is cleared and checkWhat is queued 250 ms
            // later to re-test whether the feature became active.
            if (wizardResult) {
                wizardResult = false;
                handler.sendEmptyMessageDelayed(checkWhat, 250);
            }
        }
        if (everythingSetup) {
            statusIcon.setImageResource(R.drawable.icn_fspp_on);
            titleView.setTextColor(getResources().getColor(R.color.fs_color_green_icon));
        } else {
            statusIcon.setImageResource(R.drawable.icn_fspp_off);
            titleView.setTextColor(getResources().getColor(R.color.fs_color_grey_text));
        }
        titleView.setText(titleText);
        descriptionView.setText(descriptionText);
        // Applied again because setText has just replaced the description text.
        makeLinksClickable(descriptionView);
        
        final boolean atpFeatureLock = Feature.ANTI_THEFT.isActive(getActivity());
        
        final AntiTheft antiTheft = AntiTheft.getInstance();
        final LocateFeature locateFeature = new LocateFeature(antiTheft.application);
        final boolean locationDisabled = !locateFeature.isLocationEnabled();

        // The location warning row shows only while the feature is active and location is off.
        getView().findViewById(R.id.location_disabled_row).setVisibility(atpFeatureLock && locationDisabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Every key change triggers the same full refresh through the handler.
     */
    @Override
    public final void onSettingChanged(final AntiTheftSettings.Key key) {

        handler.sendEmptyMessage(refreshWhat);
    }

    /* (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(final Message msg) {

        // Messages handled here return true; for unknown codes, the base class result is returned.
        boolean returnValue = true;

        switch (msg.what) {
            case openSettingsWhat:
                final Intent intent = new Intent(getActivity(), AntiTheftSettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

            case refreshWhat:
                refreshState();
                break;
            // Shows the notification toast for this message code.
            case 2:
            	// show toast
            	Toast.makeText(getActivity(), R.string.v530_notification, Toast.LENGTH_LONG).show();
            	break;
            // Shows the error dialog only if the feature is still inactive after the delay. Its
            // key goes into currentDialog, and this fragment is set as the dialog listener.
            case checkWhat:
      	      if (!Feature.ANTI_THEFT.isActive(getActivity())){
    	        currentDialog = AppDialog.showCategory2Dialog(112, null, errorDialogKey, getActivity(), this);
      	      }
      	      break;

            // Codes not handled here are passed to the base class.
            default:
                returnValue = super.handleMessage(msg);
                break;
        }

        return returnValue;
    }

    /**
     * The span in the description opens quick tips through the activity stored in onAttach.
     */
    @Override
    protected final ClickableSpan createClickableSpan() {

        return new ClickableSpan() {
            /* (non-Javadoc)
             * @see android.text.style.ClickableSpan#onClick(android.view.View)
             */
            @Override
            public void onClick(final View widget) {

                UiHelper.openQuickTips(hostActivity, 2, null);
            }
        };
    }

    /**
     * The error dialog's answer needs no action, so any input is ignored.
     */
    @Override
    public final void onDialogInput(final int resultCode, final String input) {
    	
    }

}
