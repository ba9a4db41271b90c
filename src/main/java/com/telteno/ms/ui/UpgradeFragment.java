/*
 * Shows the subscription upgrade screen. It hides the rows of features that the hosting activity
 * has not enabled, shows the current subscription and service state, and offers two buttons: one
 * to buy a subscription and one to enter a code. A click on either button disables both of them.
 * They are enabled again when a dialog closes, when a purchase operation finishes, or when
 * onResume finds no dialog open. Work goes through the inherited handler: confirming the code
 * dialog posts a message that launches UpdateHelperActivity, and its result comes back the same
 * way to show a toast or an error dialog.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.common.BuildConfiguration;
import com.telteno.common.DeviceInformation;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.SubscriptionManager;
import com.telteno.core.feature.Feature;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;

/**
 * Registers as a subscription status listener in onCreateView and unregisters in onDestroyView, so
 * status refreshes are only requested while a view exists.
 */
public class UpgradeFragment extends BaseFeatureView
            implements
                View.OnClickListener,
                Handler.Callback,
                AppDialog.IDialogListener,
                SubscriptionManager.OnSubscriptionStatusListener,
                IPurchaseOperationStartedListener
{
    //Msgs
    private final int startUpdateWhat = 10;
    /**
     * Together with startUpdateWhat, these codes select a case in handleMessage. Any code matched
     * there is never passed on to super.handleMessage, so the values must stay distinct.
     */
    private final int editorWhat = 20;
    private final int purchaseResultWhat = 30;
    private final int refreshWhat = 40;

    //keys
    private final String errorDialogKey = "upgradeFrag.error_dialog";
    /**
     * The dialog keys are passed when a dialog is created and come back as the data string in
     * onDialogClosed and onDialogInput. That is how those callbacks tell which dialog reported.
     */
    private final String editorDialogKey = "upgradeFrag.editor_dialog";
    private final String purchaseTypeKey = "upgradeFrag.purchase_type";
    /**
     * These bundle keys are written in onSaveInstanceState and read back in onCreateView.
     */
    private final String updaterStartedKey = "upgradeFrag.updater_started";
    private final String relaunchEditorKey = "upgradeFrag.relaunch_editor";
    private final String updateResultKey = "upgradeFrag.update_result";

    /**
     * Set when UpdateHelperActivity is launched and cleared when its result arrives in
     * onActivityResult.
     */
    private boolean updaterStarted = false;
    /**
     * Set only when the updater returns -19. The next dialog close then reopens code entry instead
     * of enabling the buttons again.
     */
    private boolean relaunchEditor = false;
    /**
     * Bundle key that carries the typed code from onDialogClosed to the startUpdateWhat message.
     */
    private final String subsKey = "upgradeFrag.subsKey";
    //args
    private final int initialCode = 1;

    private TextView statusView;
    private TextView subscriptionStatusText;
    private TextView subscriptionHintView;
    private View upgradeButton;
    private TextView purchaseButton;
    /**
     * Read once in onCreateView. updateButtonVisibility combines it with the service state.
     */
    private boolean upgradeAvailable;
    /**
     * Last result code from the updater, which createDialog passes to the error dialog.
     * onDialogClosed sets it to 1 on every close except a confirmed code entry.
     */
    private int updateResult;

    @Override
    final String getPrefix()
    {
        return "UpgradeFragment";
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);
        UiHelper.noOp();
        // Both status icons are hidden unconditionally on this screen.
        ImageView statusIcon = (ImageView) view.findViewById(R.id.ivStatusIcon);
        statusIcon.setVisibility(View.GONE);
        ImageView versionUpdatesIcon = (ImageView) view.findViewById(R.id.ivTwoVersionUpdates);
        versionUpdatesIcon.setVisibility(View.GONE);

        statusView = (TextView) view.findViewById(R.id.tvSubscriptionStatusKey);
        statusView.setText(R.string.subs_not_activated_title);
        // Clears all margins of the status title. The cast assumes the parent layout supplies
        // margin layout params.
        ViewGroup.LayoutParams layoutParams = statusView.getLayoutParams();
        ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);

        // On KitKat and later the free-in-app message replaces the default text, but only if this
        // layout contains that view.
        if (DeviceInformation.getSdkVersion() >= VERSION_CODES.KITKAT) {
        	TextView tv = (TextView) view.findViewById(R.id.tvMessageGoogleFree);
        	if (tv != null) {
        		tv.setText(R.string.fsscs_viewstext_freeinappmessage);	
			}
        }
        TextView upgradeText = (TextView) view.findViewById(R.id.tvMessageUpgrade);
        upgradeText.setText( getString(R.string.upgrade_toast, (Object)getString(R.string.appName)) );

        subscriptionStatusText = (TextView) view.findViewById(R.id.tvSubscriptionStatusText);
        subscriptionHintView = (TextView) view.findViewById(R.id.tvHintToBuy);

        //hide disabled features
        FragmentActivity activity = getActivity();
        // Each feature row stays visible only when its feature is enabled in the activity. The
        // anti-theft row is also hidden whenever the IS_HIDE_ANTITHEFT resource flag is true.
        if( !Feature.ANTI_VIRUS.isEnabledInActivity(activity) )
            view.findViewById(R.id.llAntivirus).setVisibility(View.GONE);
        if( !Feature.APPLICATION_PRIVACY.isEnabledInActivity(activity) )
            view.findViewById(R.id.llAppPrivacy).setVisibility(View.GONE);
        if( !Feature.BROWSING_PROTECTION.isEnabledInActivity(activity) )
            view.findViewById(R.id.llBrowsingProtection).setVisibility(View.GONE);

        if( !Feature.ANTI_THEFT.isEnabledInActivity(activity) || BuildConfiguration.getInstance().resources.getBoolean(R.bool.IS_HIDE_ANTITHEFT) )
            view.findViewById(R.id.llAntiTheft).setVisibility(View.GONE);
        if( !Feature.FINDER.isEnabledInActivity(activity) )
            view.findViewById(R.id.llFinder).setVisibility(View.GONE);

        if( !Feature.PARENTAL_CONTROL.isEnabledInActivity(activity) )
            view.findViewById(R.id.llParentalControl).setVisibility(View.GONE);
        if( !Feature.CALL_BLOCKER.isEnabledInActivity(activity) )
            view.findViewById(R.id.llCallBlocker).setVisibility(View.GONE);

        //on-click listeners
        upgradeAvailable = UiHelper.hasEnterNewCodeOption(getResources());
        // Both buttons share this fragment as listener; onClick tells them apart by view id.
        upgradeButton = view.findViewById(R.id.bUpgradeButton);
        upgradeButton.setOnClickListener(this);
        purchaseButton = (TextView) view.findViewById(R.id.bBuySubscription);
        purchaseButton.setOnClickListener(this);

        //restore saved state
        if( savedInstanceState != null )
        {
            // Restores the flags written by onSaveInstanceState. Missing keys give false and 0.
            updaterStarted = savedInstanceState.getBoolean(this.updaterStartedKey);
            relaunchEditor = savedInstanceState.getBoolean(this.relaunchEditorKey);
            updateResult = savedInstanceState.getInt(this.updateResultKey);
        }

        // Pairs with removeListener in onDestroyView; a listener left registered would keep
        // posting refresh messages for a dead view.
        SubscriptionManager.getInstance().addListener(this);


        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        // After the base setup, the activity is cast to IIabWrapper, so the host must implement
        // it. It is told that billing setup can proceed once the view exists.
        super.onViewCreated(view, savedInstanceState);
        ((IabActivityHelper.IIabWrapper)getActivity()).onIabSetupReady();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        FeatureViewTitleTextSizeSetter.clearCache();

        // Status text is redrawn on every resume. The buttons are re-enabled only if no dialog is
        // open, so a dialog still showing after recreation keeps them locked.
        updateStatusViews();
        if (currentDialog == null && getActivity()!=null) {
			purchaseButton.setEnabled(true);
			updateButtonVisibility();
			upgradeButton.setEnabled(true);
		}
        // The start-buy argument is consumed once: it is removed before the flow starts, so a
        // later resume does not begin a second purchase. The cast requires MainActivity as host.
        Bundle fragmentArguments = ((MainActivity)getActivity()).fragmentArguments;
        
        if( fragmentArguments != null) {
        	if (fragmentArguments.getBoolean("UpgradeFragment.arg.start.buy", false)) {
        		fragmentArguments.remove("UpgradeFragment.arg.start.buy");
        		startPurchaseFlow();
			}        	
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
       super.onSaveInstanceState(outState);
       outState.putBoolean(this.updaterStartedKey , this.updaterStarted);
       outState.putBoolean(this.relaunchEditorKey , this.relaunchEditor);
       outState.putInt(this.updateResultKey, this.updateResult);
    }

    @Override
    public final void onPause() {
        // Billing is disposed only when the activity itself is finishing, not on pauses where it
        // will be recreated.
        if( getActivity().isFinishing() ) {
        	((IabActivityHelper.IIabWrapper)getActivity()).onIabDisposeRequested();
        }
        super.onPause();
    }

    @Override
    public final void onDestroyView()
    {
        SubscriptionManager.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public final void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        // Only request code 127, which handleMessage uses to launch UpdateHelperActivity, is
        // handled. Its result is reposted to the handler with requestCode in arg1 and resultCode
        // in arg2.
        switch (requestCode) {
            case 127: // request code of UpdateHelperActivity
                updaterStarted = false;
                Message msg = handler.obtainMessage(purchaseResultWhat, requestCode, resultCode);
                handler.sendMessage(msg);
                break;
        }
    }

    @Override
   public void onClick(View v)
   {
       // Any click locks both buttons until a dialog closes, a purchase finishes or the screen
       // resumes with no dialog.
       if ( getActivity()!= null )
        {
            purchaseButton.setEnabled(false);
            updateButtonVisibility();
            upgradeButton.setEnabled(false);
        }
    	
        if (v.getId() == upgradeButton.getId()) {
            // arg1 = 1 makes the editorWhat branch clear earlier input. The relaunch path in
            // onDialogClosed sends an empty message, which keeps the text.
            Message msg = handler.obtainMessage(editorWhat); //argument is "should clear input"
            msg.arg1 = 1;
			handler.sendMessage(msg);
		}
        else if (v.getId() == purchaseButton.getId()) {
            startPurchaseFlow();
        }
    }

	/**
	 * Tracks event 19 first. With a non-empty token resource and no activation required, it takes
	 * the login path and shows no dialog. Otherwise, more than one subscription action opens the
	 * chooser dialog, and exactly one action runs directly.
	 */
	private void startPurchaseFlow() {
        TrackingHelper.getInstance().trackEvent(19);
    	String token = BuildConfiguration.getInstance().resources.getString(R.string.telteno_token);
    	
		boolean haveToken = !token.isEmpty();
		boolean isActivated = !BuildConfiguration.getInstance().requiresActivation();
		if ((haveToken && isActivated)) {
			onSafeLoginClicked();		
			return;
        }   	

        ArrayList<String> actionsArray = UiHelper.getSubscriptionActions(getResources(),false);
        if (actionsArray.size() > 1) {
			currentDialog = createDialog(purchaseTypeKey);
		} else {
			UiHelper.handleSubscriptionAction(actionsArray.get(0), getActivity(), getActivity(), this);
		}
	}

    @Override
    protected final void dismissCurrentDialog()
    {
    	// Unlocks the buttons before the base class dismisses the dialog, but only while attached
    	// to an activity.
    	if ( getActivity() != null )
        {
        	purchaseButton.setEnabled(true);
            updateButtonVisibility();
        	upgradeButton.setEnabled(true);
        }
        super.dismissCurrentDialog();
    }

    @Override
    public final void onDialogClosed(int where, String data)
    {
        // Only where == 2 on the code dialog starts the updater, and the typed code travels in the
        // message bundle. Any other close sets updateResult to 1, then either reopens code entry
        // after a -19 failure or unlocks the buttons.
        if (editorDialogKey.equals(data) && where == 2 ) {
        	String subs = AppDialog.getInputText();
            Bundle bundle = new Bundle();
            bundle.putString(subsKey, subs);
            Message msg = handler.obtainMessage(startUpdateWhat);
            msg.setData(bundle);
			handler.sendMessage(msg);
        }
        else {
        	updateResult = 1;
        	if (relaunchEditor) {
                relaunchEditor = false;
                handler.sendEmptyMessage(editorWhat);
        	} else {
        	    if ( getActivity() != null )
                {
        	        purchaseButton.setEnabled(true);
                    updateButtonVisibility();
                    upgradeButton.setEnabled(true);
                }
			}
        }
        super.onDialogClosed(where, data);
    }

    @Override
    public final void onDialogInput(int index, String data)
    {
        // Only the purchase-type chooser is handled. index refers to the list built in
        // startPurchaseFlow, so both calls must use the same arguments to keep the indexes
        // aligned.
        if ( !purchaseTypeKey.equals(data) ) return;

        dismissCurrentDialog();

        ArrayList<String> actionsArray = UiHelper.getSubscriptionActions(getResources(),false);
        UiHelper.handleSubscriptionAction(actionsArray.get(index), getActivity(), getActivity(), this);
    }



	@Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what) {
            // Formats the typed code, then launches UpdateHelperActivity through the activity with
            // request code 127, the value onActivityResult matches. updaterStarted records that
            // the launch happened.
            case startUpdateWhat:
                Bundle bundle = msg.getData();
                String code = bundle.getString(subsKey);
                String fixedCode = UiHelper.formatSubscriptionNumber(code);

                Intent updateIntent = new Intent(getActivity(), UpdateHelperActivity.class);
                updateIntent.putExtra("updatehelper.starting_dialog_code", initialCode);
                updateIntent.putExtra("updatehelper.subscription_key", fixedCode);
                updateIntent.putExtra("updatehelper.activation_type", 12);
                getActivity().startActivityForResult(updateIntent, 127);
                updaterStarted = true;
                return true;
            case editorWhat:

            	boolean clearText = msg.arg1 == 1;
            	if (clearText) {
					AppDialog.clearInputText();
				}
                // createDialog may return null. In that case no dialog will close to unlock the
                // buttons, so they are unlocked here.
                currentDialog = createDialog(editorDialogKey);
                if (currentDialog==null && getActivity()!=null) {
                    purchaseButton.setEnabled(true);
                    updateButtonVisibility();
                    upgradeButton.setEnabled(true);
                }	
                return true;
            case purchaseResultWhat:
                int requestCode = msg.arg1;
                int resultCode = msg.arg2;
                
                // Codes 10 to 13 are ignored. 1 and -1 show the success toast and track a success.
                // Any other code is stored, shown in the error dialog and tracked as a failure.
                // For example, -19 goes to the default case, which also sets relaunchEditor, so
                // closing the error dialog reopens code entry.
                switch (resultCode) {
					case 10:
					case 11:
					case 12:
					case 13:
						break;
					case 1:
					case -1:
						UiHelper.showSubscriptionToast(getActivity(), R.string.upgrade_success_message);
						TrackingHelper.getInstance().trackEvent(6, "manual", true);
						break;
					default:
						relaunchEditor = (resultCode == -19);
						updateResult = resultCode;
						super.showDialog(errorDialogKey, false);
						TrackingHelper.getInstance().trackEvent(6, "manual", false);
                        break;
                 }
                return true;
            // Posted by onStatusChanged so the redraw runs from the handler's queue rather than
            // inside the listener callback.
            case refreshWhat:
                updateStatusViews();
                updateButtonVisibility();
                return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected final String  createDialog(String key)
    {
        // Keys not listed here fall back to the base implementation. Returns whatever key or
        // handle the helper reports for the shown dialog.
        if (key.equals(editorDialogKey))
            return AppDialog.showCategory5Dialog(400, null, this.editorDialogKey, getActivity(), this);
        else if (key.equals(purchaseTypeKey))
            return AppDialog.showCategory4Dialog(307, null, purchaseTypeKey, getActivity(), this);
        else if (key.equals(errorDialogKey))
            return UiHelper.showUpdaterResultDialogDefault( updateResult, this, getActivity(), errorDialogKey );
        else
            return super.createDialog(key);
    }

    @Override
    public final void onStatusChanged(ServiceState status)
    {
        // Only posts a message; the actual redraw happens in the refreshWhat case.
        handler.sendEmptyMessage(refreshWhat);
    }

   private void updateStatusViews()
   {
       SubscriptionManager manager = SubscriptionManager.getInstance();
       ExpirationInfo expirationInfo = manager.getExpirationInfo();
       long remainingDays = expirationInfo.getRemainingDays();
       boolean isExpired = expirationInfo.status == ExpirationInfo.Status.Expired;
       boolean isHiddenTheft = BuildConfiguration.getInstance().resources.getBoolean( R.bool.IS_HIDE_ANTITHEFT );
       
       // The status text shows for any non-Free status. When anti-theft is hidden, it also
       // requires remaining days above zero and a status other than Expired. For example, a Valid
       // status with 0 days left and hidden anti-theft hides the text.
       if (  expirationInfo.status != ExpirationInfo.Status.Free  &&
    		(!isHiddenTheft || (remainingDays > 0 && !isExpired))   ) {
           subscriptionStatusText.setVisibility(View.VISIBLE);
           SubscriptionStatusInfoProvider infoProvider = new SubscriptionStatusInfoProvider(getResources(),
                                                         R.string.subs_status_label_free,
                                                         R.string.fsecm_subscription_premium);
           subscriptionStatusText.setText(infoProvider.statusText);
       } else {
           subscriptionStatusText.setVisibility(View.GONE);
       }

       ServiceState serviceState = manager.getServiceState();

       // "Not activated" is shown only when the service is not Subscribed and the expiration
       // status is not Valid. Either condition alone leads to the activated title.
       if( (serviceState != ServiceState.Subscribed) && (expirationInfo.status != ExpirationInfo.Status.Valid) ) {
           statusView.setText(R.string.subs_not_activated_title);
           subscriptionHintView.setVisibility(View.VISIBLE);
       } else {
           statusView.setText(R.string.subs_activated_title);
           subscriptionHintView.setVisibility(View.GONE);
       }
       
       String subscriptionButtonText = UiHelper.getSubscriptionButtonText();
       purchaseButton.setText(subscriptionButtonText);
       
       // An expired status uses the off colour; every other status uses the normal icon colour.
       int statusColor = isExpired ? getResources().getColor(R.color.services_icon_off_color)
    		   					   : getResources().getColor(R.color.services_icon_color);
       statusView.setTextColor( statusColor );

       // Uses the span from createClickableSpan below, which may be null.
       makeLinksClickable(statusView);
   }

    @Override
    public final void onPurchaseOperationFinished()
    {
        // Called when a purchase operation ends. It unlocks the buttons that onClick disabled.
        if ( getActivity() != null )
        {
            purchaseButton.setEnabled(true);
            updateButtonVisibility();
            upgradeButton.setEnabled(true);
        }
    }

    private void updateButtonVisibility()  {
    	SubscriptionManager manager = SubscriptionManager.getInstance();
        ServiceState state = manager.getServiceState();
        ExpirationInfo expirationInfo = manager.getExpirationInfo();
        ArrayList<String> subscriptionActionsArray = UiHelper.getSubscriptionActions(getActivity().getResources(),false);
        boolean inAppPurchaseVisible = UiHelper.isInAppPurchaseAvailable(expirationInfo, subscriptionActionsArray, state, 3650);

        // Set visibility of buttons
        int purchaseVisibility = inAppPurchaseVisible ? View.GONE : View.VISIBLE;
		purchaseButton.setVisibility(purchaseVisibility);
		
		// The upgrade button needs both the code-entry option and a service state other than
		// Subscribed.
		boolean upgradeExist = upgradeAvailable && state != ServiceState.Subscribed;
		upgradeButton.setVisibility(upgradeExist ? View.VISIBLE : View.GONE);
	}

    @Override
    protected final ClickableSpan createClickableSpan() {
    	//  Check if quick tips are visible
    	String[] disabledParts = getResources().getStringArray(R.array.disabled_features);
		// Quick tips are on only when disabled_features contains the marker string; otherwise no
		// span is created and null is returned.
		boolean isQuickTipsVisible = false;
		for(String band : disabledParts)
			if(band.equals("IS_SUBSCRIPTION_QUICKTIPS_VISIBLE"))
				isQuickTipsVisible = true;
        if(isQuickTipsVisible) {
        	return new ClickableSpan()
        	{
        		@Override
        		public void onClick(View tv) {
        			// Maps each known action string to its quick-tips text in list order. Unknown
        			// actions are skipped, so the list may be shorter than the actions or empty.
        			ArrayList<String> subscriptionActionsArray = UiHelper.getSubscriptionActions(getResources(),true);
        			ArrayList<Integer> subscriptionActions = new ArrayList<Integer>();
        			for (String subscriptionAction : subscriptionActionsArray) {
        				if(subscriptionAction.equals("IS_SUBSCRIPTION_ESTORE")) 
        					subscriptionActions.add(R.string.quick_tips_purchase_subs);
        				else if(subscriptionAction.equals("IS_SUBSCRIPTION_SMS_CONFIRMED")) 
        					subscriptionActions.add(R.string.quick_tips_sms_subs);
        				else if(subscriptionAction.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE")) 
        					subscriptionActions.add(R.string.quick_tips_code_subs);
        			}
        			Bundle args = new Bundle();
					args.putIntegerArrayList("com.telteno.fsms.QuickTipsSubscriptionTypes", subscriptionActions);
        			// The chosen texts are passed to quick tips under the types key.
        			UiHelper.openQuickTips(getActivity(), 3, args);
        		}
        	};
        }
        else {
        	return null;
        }
    }
}
