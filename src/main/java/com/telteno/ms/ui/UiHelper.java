/*
 * Static helpers shared by the UI screens: activation-code input filtering, screen-size and
 * orientation rules, routing to the splash screen, building store URLs, choosing and running
 * subscription actions, opening links, and small view tweaks such as touch areas, gradients and
 * padding fixes. Most subscription helpers read the current state from the SubscriptionManager and
 * ApplicationSettings singletons, so their results follow the state at the moment of the call.
 * getSubscriptionActions is the core filter over the subscription_actions string array; the title,
 * availability and setup-screen helpers all derive from it or from the same array.
 * handleSubscriptionAction takes one of those action strings and starts the matching dialog, store
 * page or purchase flow.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.app.ResolverActivity;
import com.telteno.browser.BrowserActivity;
import com.telteno.common.BuildConfiguration;
import com.telteno.common.DeviceInformation;
import com.telteno.common.PackageUtility;
import com.telteno.common.SubscriptionNumber;
import com.telteno.common.Utility;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.SubscriptionManager;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.reputation.WebReputationManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.updater.UpdaterResult;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Pattern;

public final class UiHelper
{
	/**
	 * Filters for the activation-code field, applied in array order: only letters, digits and '-'
	 * pass, at most 14 characters are kept (12 code characters plus two hyphens), and the rest is
	 * upper-cased.
	 */
	public static final InputFilter[] inputFilters =
	{
		new InputFilter()
		{
	    	@Override
	    	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
	    	{
	    		// If any typed or pasted character is not a letter, digit or hyphen, the whole
	    		// chunk is rejected by returning an empty string; returning null keeps the source
	    		// unchanged.
	    		char currentChar;
	    		
	    		for (int index = start; index < end; index++)
	    		{
	    			currentChar = source.charAt(index);
	    			if ((Character.isLetterOrDigit(currentChar) == true) || 
	    					((currentChar == '-') == true) == true) {}
	    			else
	    				return "";
	    		}
	    		
	    		return null;
	    	}
		},
		new InputFilter.LengthFilter(14),
		new InputFilter.AllCaps()
	};
	
	public static void noOp() {}
	
	/**
	 * Accepts three groups of four uppercase letters or digits with optional hyphens between them,
	 * so both "ABCD-1234-EFGH" and "ABCD1234EFGH" match.
	 */
	public static final Pattern activationCodePattern = Pattern.compile("^[A-Z0-9]{4}-?[A-Z0-9]{4}-?[A-Z0-9]{4}$");
	
    /**
     * Android TV is never treated as small. Elsewhere the screen counts as small when either side
     * is under 550 dp; for example 1080 px at density 3 gives 360 dp, which is small.
     */
    public static boolean isSmallScreen(FragmentActivity activity)
    {
    	if (DeviceInformation.isAndroidTv(activity) == true)
    	{
    		return false;
    	}
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	return (metrics.widthPixels / metrics.density < 550 || metrics.heightPixels / metrics.density < 550);
    }
    
    public static void lockOrientationOnSmallScreen(FragmentActivity activity)
    {
    	if (UiHelper.isSmallScreen(activity) == true)
    	{
    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    	}
    }
    
    /**
     * Fixes the orientation to the one currently in use, while still letting the sensor flip it to
     * the opposite side of the same axis.
     */
    public static void setOrientationForConfiguration(Activity activity)
    {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
    
    /**
     * Returns true after starting the splash screen and finishing this activity, so the caller
     * must stop its own setup. The redirect happens when the application is not initialized, when
     * a stored activation code differs from the license key, when the service state is Undefined,
     * or when initial setup is not done.
     */
    public static boolean redirectToSplashIfNotActivated(MainActivity activity) 
    {
    	MobileSecurityApplication application = ((MobileSecurityApplication)activity.getApplicationContext());
    	
    	boolean isVariantActivation = false;
    	
    	if (application.isInitialized() == true)
    	{
    		FsmsUpdateInformation updateInformation = FsmsUpdateInformation.getInstance(application);
        	
    		String activationCode = ApplicationSettings.getInstance().getValue(ApplicationSettings.Key.SAFE_ACTIVATION_CODE);
    		
    		isVariantActivation =
    			(
    				(activationCode != null) &&
    				(activationCode.equals(updateInformation.getLicenseKey()) == false)
    			);
    		
        	isVariantActivation = 
        		isVariantActivation ||
        		(updateInformation.getServiceState() == ServiceState.Undefined) ||
        		(ApplicationSettings.getInstance().isInitialSetupDone() == false);
    	}
    	else
    	{
    		isVariantActivation = true;
    	}

    	if (isVariantActivation == true)
    	{
    		Intent intent = new Intent(activity, SplashScreenActivity.class);
    		
    		activity.startActivity(intent);
    		activity.finish();
    		
    		return true;
    	}
    	else
    	{
    		return false;
    	}
	}
    
    /**
     * Returns the dialog tag, or null when the updater result has no message and no dialog is
     * shown. Any additional message is appended directly, with no separator.
     */
    public static String showUpdaterResultDialog(int updaterResult, AppDialog.IDialogListener listener, FragmentActivity activity, final String tag, final String additionalMessage)
    {
        String message = UpdaterResult.getErrorMessage(updaterResult, activity);
        if ((message != null) && (message.length() > 0))
        {
        	final int resId = R.string.updater_result_title; 
        	String title = activity.getString(resId);
        	
        	if (additionalMessage != null)
        	{
        		message += additionalMessage; 
        	}
        	
        	Bundle params = new Bundle();
        	params.putString("title", title);
        	params.putString("message", message);
        	
        	return AppDialog.showCategory2Dialog(106, params, tag, activity, listener);
        }
        else
        	return null;
    }	
    
    public static String showUpdaterResultDialogDefault(int updaterResult, AppDialog.IDialogListener listener, FragmentActivity activity, final String tag)
    {
    	return UiHelper.showUpdaterResultDialog(updaterResult, listener, activity, tag, null);
    }
    
    public static void openQuickTips(Activity activity, int type, Bundle extras)
    {
    	Intent intent = new Intent(activity, QuickTipsActivity.class);
    	if (extras != null)
    		intent.putExtras(extras);
    	
    	intent.putExtra("com.telteno.fsms.QuickTipsType", type);
    	activity.startActivity(intent);
    }
    
    /**
     * Removes every character except uppercase A–Z and digits before formatting, so lowercase
     * letters are dropped as well: "ab12-CD34" becomes "12CD34".
     */
    public static String formatSubscriptionNumber(String subscriptionNumber)
    {
    	if (subscriptionNumber != null)
    	{
    		final String alphaNumericString = subscriptionNumber.replaceAll("[^A-Z0-9]", "");
    		
	        return SubscriptionNumber.format(alphaNumericString);
    	}
    	else
    		return null;
    }
    
    /**
     * Sizes below 1024 use the bytes format; larger sizes are passed as a float number of
     * kilobytes, so 2048 is formatted as 2.0.
     */
    public static String formatFileSize(FragmentActivity activity, long fileSize)
    {
    	if (fileSize < 1024)
    		return activity.getString(R.string.file_size_bytes_fmt, fileSize);
    	else
    	{
    		float fileSizeInKB = (float)fileSize;
    			  fileSizeInKB /= 1024.0f;
    		
    		return activity.getString(R.string.file_size_kb_fmt, fileSizeInKB);
    	}
    }
    
    /**
     * Replaces each known placeholder in the URL with device, license or locale values. A missing
     * MCC, MNC or subscriber id becomes an empty string.
     */
    public static String replacePlaceholders(ContextWrapper context, String url)
    {
        if (url.contains("[FSMS_MNC]") || url.contains("[FSMS_MCC]"))
        {
        	final String mobileCountryCode = DeviceInformation.getMobileCountryCode(context);
        	final String mobileNetworkCode = DeviceInformation.getMobileNetworkCode(context);
            url = url.replace("[FSMS_MCC]", mobileCountryCode != null ? mobileCountryCode : "");
            url = url.replace("[FSMS_MNC]", mobileNetworkCode != null ? mobileNetworkCode : "");
        }
        
        if (url.contains("[FSMS_SUBCODE]"))
        {
        	FsmsUpdateInformation updateInformation = FsmsUpdateInformation.getInstance(context); 
            url = url.replace("[FSMS_SUBCODE]", updateInformation.getLicenseKey());
        }
        
        if (url.contains("[FSMS_AFFILIATE_ID]"))
        {
            url = url.replace("[FSMS_AFFILIATE_ID]", context.getString(2131231817));
        }
        
        if (url.contains("[FSMS_LANGUAGE]"))
        {
        	Locale locale = Locale.getDefault();
            url = url.replace("[FSMS_LANGUAGE]", locale.getLanguage());
        }
        
        // Let's check the case when subscriber id is not available.
        final String subscriberId = DeviceInformation.getSubscriberId(context);
        if (subscriberId == null)
        {
        	if (context.getString(2131231222).equals("TDC") == true)
        	{
                if (url.contains("[FSMS_IMSI]") == true)
                {
                	url = url.replace("imsi=[FSMS_IMSI]&", "");
                }
        	}
        }

        if (url.contains("[FSMS_IMSI]") == true)
	    {
	        	url = url.replace("[FSMS_IMSI]", subscriberId != null ? subscriberId : "");
	    }    
        // The language code placeholder is always filled with the fixed value "1", whatever the
        // locale.
        url = url.replace("[FSMS_LANG_CODE]", "1");
        
        return url;
    }
    
    /**
     * The stored update URL is used only when it is an http or https URL other than the bare
     * scheme or the default store address; otherwise the string resource is used. Both go through
     * placeholder replacement.
     */
    public static String getEstoreUrl()
    {
    	MobileSecurityApplication application = MobileSecurityApplication.getInstance();
    	FsmsUpdateInformation updateInformation = FsmsUpdateInformation.getInstance(application);
    	String url = updateInformation.getUpdateVersion();
    	
        if (url.equals("http://") || url.equals("http://www.store.example/estore/avmobile") || URLUtil.isNetworkUrl(url) == false)
        	url = application.getString(2131231819);
        
        url = replacePlaceholders(application, url);
        
        return url;
    }
    
	/**
	 * Dispatches on the action string; any other string does nothing. Dialogs are shown through a
	 * ContinuousSmsSubscriptionDialogHandler, which keeps the returned tag and receives the dialog
	 * results.
	 */
	public static void handleSubscriptionAction(String action, FragmentActivity activity, FragmentActivity platformSpecificActivity, UpgradeFragment upgradeFragment)
    {
		if (action.equals("IS_SUBSCRIPTION_ESTORE"))
		{
			openUrl(activity, UiHelper.getEstoreUrl());
		}
		else if (action.equals("IS_SUBSCRIPTION_SMS_CONFIRMED"))
		{
			ContinuousSmsSubscriptionDialogHandler subscriptionDialogHandler =
				new ContinuousSmsSubscriptionDialogHandler(activity, platformSpecificActivity, upgradeFragment);
			
			// A continuous-SMS state other than 0 shows the pending notification. With state 0,
			// the boolean resource decides between confirming through a dialog and starting the
			// subscription directly.
			if (ApplicationSettings.getInstance().getContinuousSmsState() == 0)
			{
				if (subscriptionDialogHandler.activity.getResources().getBoolean(2131689509) == false)
				{
					SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
					
					// Subscribed users are asked to confirm cancelling; everyone else gets the buy
					// confirmation with a Buy button.
					if (subscriptionManager.getServiceState() == ServiceState.Subscribed)
					{
						subscriptionDialogHandler.dialogTag =
							AppDialog.showCategory3Dialog
							(
								206,
								null,
								"CONFIRMATION_CONTINUOUS_SMS_CANCEL",
								subscriptionDialogHandler.fragmentActivity,
								subscriptionDialogHandler
							);
					}
					else
					{
						Bundle params = new Bundle();
						params.putString("param1", subscriptionDialogHandler.activity.getResources().getString(2131231813));
                		params.putInt("positive_button_res_id", R.string.btn_buy);
                    	subscriptionDialogHandler.dialogTag =
                			AppDialog.showCategory3Dialog
                			(
                				205,
                				params,
                				"CONFIRMATION_CONTINUOUS_SMS_BUY",
                				subscriptionDialogHandler.fragmentActivity,
                				subscriptionDialogHandler
                			);
					}
				}
				else
				{
					subscriptionDialogHandler.startSubscription(true);
				}
			}
			else
			{
      			subscriptionDialogHandler.dialogTag =
      				AppDialog.showCategory7Dialog
      				(
      					601,
      					null,
      					"NOTIFICATION_CONTINUOUS_SMS_PENDING",
      					subscriptionDialogHandler.fragmentActivity,
      					subscriptionDialogHandler
      				);
			}
		}
		else if (action.equals("IN_APP_PURCHASE"))
		{
			SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
			if (subscriptionManager.getServiceState() == ServiceState.Subscribed)
			{
				PackageUtility.openStoreListing(activity);
			}
			else
			{
				// Precondition: platformSpecificActivity must implement
				// IabActivityHelper.IIabWrapper, or this cast throws.
				IabActivityHelper.IIabWrapper iabWrapper = (IabActivityHelper.IIabWrapper)platformSpecificActivity;
				iabWrapper.launchPurchase(upgradeFragment);
			}
		}
    }
    
    /**
     * Subscribed users get exactly one action: in-app purchase if the resource list contains it,
     * otherwise the SMS one. For other states the configured list is filtered: quick tips is
     * always dropped, and enter-new-code is kept only when hideVariantActivation is true.
     */
    public static ArrayList<String> getSubscriptionActions(Resources resources, boolean hideVariantActivation)
    {
    	SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        	
    	ServiceState serviceState = subscriptionManager.getServiceState();
    	ExpirationInfo.Status pricePlan = subscriptionManager.getExpirationInfo().status;
    	
    	ArrayList<String> actionsToShow = new ArrayList<String>();
    	final List<String> actions = Arrays.asList(resources.getStringArray(R.array.subscription_actions));
    	
    	if (serviceState == ServiceState.Subscribed)
    	{
    		actionsToShow.add
    		(
    			actions.contains("IN_APP_PURCHASE") ?
    				"IN_APP_PURCHASE" :
    				"IS_SUBSCRIPTION_SMS_CONFIRMED"
    		);
    	}
    	else
    	{
	    	for (String action : actions)
	    	{
	    		if (action.equals("IS_SUBSCRIPTION_QUICKTIPS_VISIBLE"))
	    			continue;
	    		
	    		if (hideVariantActivation == false && action.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE"))
	    			continue;
	    		
	    		// Example: in the Valid state, while the plan is not expiring soon or very soon,
	    		// [ESTORE, SMS_CONFIRMED] becomes [ESTORE].
	    		if
	    		(
	    			(serviceState == ServiceState.Valid) &&
	    			(pricePlan != ExpirationInfo.Status.ExpiresSoon) && (pricePlan != ExpirationInfo.Status.ExpiresVerySoon) &&
	    			(action.equals("IS_SUBSCRIPTION_SMS_CONFIRMED") == true)
	    		)
	    		{
	    			continue;
	    		}
	    		
	    		actionsToShow.add(action);
	    	}
    	}
    	
    	return actionsToShow;
    }
    
    /**
     * Only the e-store and SMS actions have titles; any other action is skipped, so the result can
     * be shorter than the action list.
     */
    public static CharSequence[] getSubscriptionActionTitles(Resources resources)
    {
    	ArrayList<String> actions = UiHelper.getSubscriptionActions(resources, false);
    	ArrayList<String> titles = new ArrayList<String>();
    	
    	for (String action : actions)
    	{
			if (action.equals("IS_SUBSCRIPTION_ESTORE"))
				titles.add(resources.getString(R.string.subscription_action_title_1));
			else if (action.equals("IS_SUBSCRIPTION_SMS_CONFIRMED"))
				titles.add(resources.getString(R.string.subscription_action_title_3));
    	}
    	
    	CharSequence[] sequences =
    		titles.toArray(new CharSequence[titles.size()]); 
    			
    	return sequences;
    }
    
    /**
     * A null action list counts as allowing in-app purchase. For example, 10 remaining days with a
     * minimum of 7 in the Trial state gives true; exactly 7 days gives false.
     */
    public static boolean isInAppPurchaseAvailable(ExpirationInfo expirationInfo, ArrayList<String> availableActions, ServiceState serviceState, int minRemainingDays)
    {
    	boolean isPurchaseAntiStarted =
    		expirationInfo.getRemainingDays() > minRemainingDays;
    	
    	boolean isPurchaseAvailable =
    		((serviceState == ServiceState.Valid) || (serviceState == ServiceState.Trial)) &&
    		((availableActions == null) || (availableActions.contains("IN_APP_PURCHASE") == true));
    	
    	return isPurchaseAntiStarted && isPurchaseAvailable;
    }
    
    public static boolean hasEnterNewCodeOption(Resources resources)
    {
    	final List<String> actions = Arrays.asList(resources.getStringArray(R.array.subscription_actions));
    	
    	for (String action : actions)
    	{
    		if (action.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE") == true)
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Returns true only when a toast was shown for a non-editable FsmsSettingItem or FsmsButton,
     * so the caller can skip the click action; any other view type gives false.
     */
    public static boolean showToastIfDisabled(ContextWrapper context, View view, final int messageResId)
    {
    	if (view instanceof FsmsSettingItem)
    	{
    		FsmsSettingItem button = (FsmsSettingItem)view;
    		if (button.editable == false)
    		{
    	    	Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    	    	return true;
    		}
    	}
    	else if (view instanceof FsmsButton)
    	{
    		FsmsButton button = (FsmsButton)view;
    		if (button.editable == false)
    		{
    	    	Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    	    	return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * The given message is shown only while days remain and the status is not Expired, Undefined
     * or Free; otherwise one of two expired messages is shown, chosen by a boolean build resource.
     */
    public static void showSubscriptionToast(FragmentActivity activity, final int messageResId)
    {
    	ExpirationInfo expirationInfo = SubscriptionManager.getInstance().getExpirationInfo();
    	
    	if ((expirationInfo.getRemainingDays() > 0) &&
    		(expirationInfo.status != ExpirationInfo.Status.Expired) &&
    		(expirationInfo.status != ExpirationInfo.Status.Undefined) &&
    		(expirationInfo.status != ExpirationInfo.Status.Free))
    	{
    		Toast.makeText(activity, messageResId, Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		if (BuildConfiguration.getInstance().resources.getBoolean(2131689511))
    			Toast.makeText(activity, R.string.toast_subscription_expired_free, Toast.LENGTH_LONG).show();
    		else
    			Toast.makeText(activity, R.string.toast_subscription_expired, Toast.LENGTH_LONG).show();
    	}
    }
    
    public static boolean showDisabledToast(FragmentActivity activity, View view)
    {
		return showToastIfDisabled(activity, view, R.string.toast_setting_not_editable);
    }
    
    /**
     * When the test-URL string resource is non-empty and no activation is required, the text names
     * the product; otherwise it reads renew for subscribed users and buy for everyone else.
     */
    public static String getSubscriptionButtonText()
    {
    	Context context = MobileSecurityApplication.getInstance();
    	
    	boolean isTestUrlDefined = BuildConfiguration.getInstance().resources.getString(2131231832).isEmpty() == false;
    	if ((isTestUrlDefined == true) && (BuildConfiguration.getInstance().requiresActivation() == false))
    	{
    		return context.getString(R.string.btn_get_product_fmt, context.getString(R.string.product_name));
    	}
    	else
    	{
    		SubscriptionManager manager = SubscriptionManager.getInstance();
    		if (manager.getServiceState() == ServiceState.Subscribed)
    		{
    			return context.getString(R.string.btn_renew);
    		}
    		else
    		{
    			return context.getString(R.string.btn_buy);
    		}
    	}
    }
    
    /**
     * Whether the subscription screen has anything to offer: at least one subscription action.
     */
    public static boolean setupScreen(Context context)
    {
    	return !getSubscriptionActions(context.getResources(), false).isEmpty();
    }

    public static boolean hasInAppPurchaseOption(Resources resources)
    {
    	final List<String> actions = Arrays.asList(resources.getStringArray(R.array.subscription_actions));

    	for (String action : actions)
    	{
    		if (action.equals("IN_APP_PURCHASE") == true)
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Null or empty URLs are ignored. If none of the three routes below finds a target, nothing is
     * started.
     */
    public static void openUrl(FragmentActivity activity, String url)
    {
    	if ((url != null) && (url.length() != 0))
    	{
    		Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setData(Uri.parse(url));
        	
	    	// When browsing protection is allowed and the reputation status is -9, the link opens
	    	// in the in-app browser.
	    	final boolean isReputationServiceActive = (WebReputationManager.getReputationStatus() != -9);
			if(Feature.Offering.fromSubscription().allows(activity, Feature.BROWSING_PROTECTION) && !isReputationServiceActive)
	    	{
	    		intent.setClass(activity, BrowserActivity.class);
		    	activity.startActivity(intent);
	    		return;
	    	}
    		
	        ResolveInfo ri = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        // The default handler is used only if it is exported and is neither the system chooser
	        // nor the in-app browser.
	        if ((ri != null) && (!ri.activityInfo.name.equals(ResolverActivity.class.getName())) && 
		    	(!ri.activityInfo.name.equals(BrowserActivity.class.getName())) &&
		    	ri.activityInfo.exported)
	        {
	        	intent.setClassName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
	        	activity.startActivity(intent);	
	            return;
	        }
	        else
	        {
	    	    List<ResolveInfo> list = Utility.queryActivities(activity.getPackageManager(), intent);
	    	    
	    	    // Fallback: the first exported activity from another package than the in-app
	    	    // browser's.
	    	    for (ResolveInfo resolveInfo : list)
	    	    {
	    	    	if ((resolveInfo.activityInfo.packageName.equals(BrowserActivity.class.getPackage().getName()) == false) && resolveInfo.activityInfo.exported)
	    	    	{
		    	    	intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
				    	activity.startActivity(intent);
			    		return;
			    	}
	    	    }
	        }
    	}
    }
    
    /**
     * Enlarges the target's touch area by installing a TouchDelegate on its parent. Run it once
     * the target has been laid out, because the rect comes from the current hit rect; the parent
     * keeps only one delegate, so a later run for a sibling replaces this one.
     */
    public static class TouchResizer implements Runnable
    {
    	private final View targetView;
    	private final int topMargin;
    	private final int bottomMargin;
    	private final int leftMargin;
    	private final int rightMargin;
    	
    	public TouchResizer(View target)
    	{
    		// Default margins are 20 px on every side; a hit rect of (100,100)-(150,150) becomes
    		// (80,80)-(170,170).
    		this(target, 20, 20, 20, 20);
    	}
    	
    	public TouchResizer(View target, int topMargin, int bottomMargin, int leftMargin, int rightMargin)
    	{
    		this.targetView = target;
    		this.topMargin = topMargin;
    		this.bottomMargin = bottomMargin;
    		this.leftMargin = leftMargin;
    		this.rightMargin = rightMargin;
    	}
    	
		@Override
		public void run()
		{
			Rect bounds = new Rect();
			targetView.getHitRect(bounds);
			
			bounds.left -= leftMargin;
			bounds.right += rightMargin;
			bounds.top -= topMargin;
			bounds.bottom += bottomMargin;
			
			TouchDelegate touchDelegate = new TouchDelegate(bounds, targetView);
			
			if (View.class.isInstance(targetView.getParent()) == true)
				((View)targetView.getParent()).setTouchDelegate(touchDelegate);
		}
    }
    
    /**
     * Collapses the status to NotActivated, Valid or Expired. Undefined counts as NotActivated,
     * Free counts as Valid, and zero remaining days still counts as Valid unless the status is
     * Expired.
     */
    public static ExpirationInfo.Status getEffectiveStatus()
    {
    	ExpirationInfo expirationInfo = SubscriptionManager.getInstance().getExpirationInfo();
    	
    	if ((expirationInfo.status == ExpirationInfo.Status.NotActivated) || (expirationInfo.status == ExpirationInfo.Status.Undefined))
    	{
    		return ExpirationInfo.Status.NotActivated;
    	}
    	else if (expirationInfo.status == ExpirationInfo.Status.Free)
    		return ExpirationInfo.Status.Valid;
    	else
	    	if ((expirationInfo.getRemainingDays() >= 0) && (expirationInfo.status != ExpirationInfo.Status.Expired))
	    	{
	    		return ExpirationInfo.Status.Valid;
	    	}
	    	else
	    		return ExpirationInfo.Status.Expired;
    }
    
    /**
     * Applied only when the resource flag is on, the radius is positive and the view is visible;
     * the end colour's alpha is cleared, so the gradient fades to fully transparent.
     */
    public static void applyRadialGradientBackground(Resources resources, View parentView, float x, float y, float radius)
    {
    	if ((resources.getBoolean(R.bool.radial_gradient_enabled) == true) &&
    		(radius > 0) &&
    		(parentView.getVisibility() == View.VISIBLE))
    	{
	    	ShapeDrawable shape = new ShapeDrawable(new RectShape());
	
	    	int color = UiHelper.toTranslucentColor(resources.getColor(R.color.radial_gradient_start));
	    	
	    	RadialGradient gradient = new RadialGradient(x, y, radius, color, resources.getColor(R.color.radial_gradient_end) & 0x00FFFFFF, Shader.TileMode.CLAMP);
	    	shape.getPaint().setShader(gradient);
	    	
	    	parentView.setBackgroundDrawable(shape);
    	}
    }
    
    /**
     * Keeps the RGB bits and forces alpha to 0xAA: 0xFF336699 becomes 0xAA336699.
     */
    public static int toTranslucentColor(int color)
    {
    	return (color & 0x00FFFFFF) | 0xAA000000;
    }
    
    /**
     * Centres the gradient with a radius of half the shorter side: 400×300 gives centre (200,150)
     * and radius 150. Before layout the size is 0, so the radius is 0 and nothing is applied.
     */
    public static void applyRadialGradientToView(Resources resources, View parentView)
    {
    	int x = parentView.getWidth() / 2;
    	int y = parentView.getHeight() / 2;
    	int radius = Math.min(x, y); 
    	
    	applyRadialGradientBackground(resources, parentView, x, y, radius);
    }
    
    /**
     * Precondition: when the style flag is on, view must be a ReducedLineSpacingTextView. Returns
     * whether the style was applied.
     */
    static boolean applyReducedLineSpacingStyle(TrackableActivity activity, View background, View view, boolean highlight)
    {
    	if (activity.getResources().getBoolean(R.bool.reduced_line_spacing_style) == true)
		{
			ReducedLineSpacingTextView textView = (ReducedLineSpacingTextView)view;
			textView.setSingleLine(true);

			String text = textView.getText().toString();
			Spannable spannable = new SpannableString(text);
        	// The custom font covers only the first word; text with no space, or with a space at
        	// index 0, gets no span and keeps its text.
        	int index = text.indexOf(" ");
        	if (index > 0)
        	{
    			Typeface typeface = Typefaces.getTypeface(activity, "fonts/fsecuresans.otf");
            	ReducedLineSpacingTextView.CustomTypefaceSpan typefaceSpan = new ReducedLineSpacingTextView.CustomTypefaceSpan("", typeface);
        		spannable.setSpan(typefaceSpan, 0, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        		
            	textView.setText(spannable);
        	}
        	// With highlight on, the background view gets the highlight colour and the text view
        	// gets the drawable; otherwise the background view gets the drawable.
        	if (highlight == true)
        	{
        		background.setBackgroundColor(activity.getResources().getColor(R.color.reduced_spacing_highlight_bg));
        		textView.setBackgroundResource(R.drawable.bg_reduced_line_spacing);
        	}
        	else
        	{
        		background.setBackgroundResource(R.drawable.bg_reduced_line_spacing);
        	}
        	textView.setTextColor(activity.getResources().getColor(R.color.reduced_spacing_text));
        	return true;
		}
    	return false;
    }
    
    public static String showDialogWithMessage(String message, FragmentActivity context, AppDialog.IDialogListener dialogListener)
    {
    	return AppDialog.showCategory3Dialog(212, null, message, context, dialogListener);
    }
    
    /**
     * Result 2 opens the store listing, result 3 starts the Safelogin screen, and any other value
     * does nothing.
     */
    public static void handleActionResult(FragmentActivity context, int actionResult)
    {
    	if (actionResult == 2) 
        {
    		PackageUtility.openStoreListing(context);
        }
    	else if (actionResult == 3) 
        {
    		Intent intent = new Intent(MobileSecurityApplication.getInstance(), SafeloginActivity.class);
    		context.startActivity(intent);
        }
    }
    
    /**
     * Reads the notification app-op through reflection on AppOpsManager; any lookup or invocation
     * failure is thrown to the caller rather than handled.
     */
    @SuppressWarnings("rawtypes")
	public static boolean isNotificationsAllowed(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException
    {
		Class appOpsClass = Class.forName("android.app.AppOpsManager");
		Method checkOpMethod = null;
		java.lang.Object appOpsService = null;

		appOpsClass = Class.forName("android.app.AppOpsManager");
		checkOpMethod = appOpsClass.getMethod("checkOpNoThrow", new Class[] { Integer.TYPE, Integer.TYPE, String.class });
		appOpsService = context.getSystemService(Context.APP_OPS_SERVICE);
		Field opField = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
		// The field is static, so the argument passed to get is ignored.
		int op = (Integer)opField.get(Integer.class);
		Object[] arguments = new Object[]{op, context.getApplicationInfo().uid, context.getPackageName() };
		
		@SuppressWarnings("unchecked")
		int mode = ((Integer)checkOpMethod.invoke(appOpsService, arguments)).intValue();
		
		// 0 is AppOpsManager.MODE_ALLOWED
		return (mode == 0);
    }
    
    /**
     * Uses an explicit stack instead of recursion, so deep view trees cannot overflow the call
     * stack; every view, the root included, is set exactly once.
     */
    public static void setViewTreeEnabled(View view, final boolean isEnabled)
    {
    	if (view == null)
    		return;
    	
    	Stack<View> stack = new Stack<View>();
    	
    	stack.push(view);
    	
    	while (stack.empty() == false)
    	{
    		View current = stack.pop();
    			 current.setEnabled(isEnabled);
    				 
    			 if (current instanceof ViewGroup)
    			 {
    				 ViewGroup viewGroup = (ViewGroup)current;
    				 
    				 for (int index = 0; index < viewGroup.getChildCount(); index++)
    				 {
    					 stack.push(viewGroup.getChildAt(index));
    				 }
    			 }
    	}
    }
    
    public static void refreshFeatureView(Fragment fragment)
    {
		if (fragment instanceof BaseFeatureView)
		{
			BaseFeatureView featureView = (BaseFeatureView)fragment; 
					
			featureView.onSafeLoginClicked();
		}
    }
    
    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an activity. The local statistics are reset and the protection
     * service is started only after the start request.
     */
    public static void openProtectionStatistics(boolean isForced)
    {
    	Context context = MobileSecurityApplication.getInstance();
    	
    	Intent intent = new Intent(context, ProtectionStatisticsActivity.class);
    		   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	intent.putExtra(ProtectionStatisticsActivity.forcedExtraKey, isForced);
    	context.startActivity(intent);
    	
    	RuntimeEngine.getInstance().localStats.reset();
    	ProtectionService.start(context);
    }
    
    /**
     * Only LayerDrawable backgrounds are changed. The layer at index 1 must exist, and its
     * vertical insets are set while the horizontal insets are zeroed.
     */
    public static void setLayerInsets(LinearLayout linearLayout, int top, int bottom)
    {
    	Drawable background = linearLayout.getBackground();
		if (background == null)
		{
			return;
		}
	  	   
		Class<?> type = background.getClass();
	    if (LayerDrawable.class.isAssignableFrom(type) == false)
	    {
	    	return ;
	    }
	    // All four paddings are captured before the inset call so they can be restored afterwards.
	    int base = linearLayout.getPaddingBottom();
	    int base2 = linearLayout.getPaddingTop();
	    int paddingLeft = linearLayout.getPaddingLeft();
	    int paddingRight = linearLayout.getPaddingRight();
	    ((LayerDrawable)background).setLayerInset(1, 0, top, 0, bottom);
	    // Setting the inset resets the padding, so restore it.
	    linearLayout.setPadding(paddingLeft, base2, paddingRight, base);
    }
    
    /**
     * Acts only on API 16 exactly. It clears all compound drawables, then restores the saved
     * padding value.
     */
    public static void resetCompoundDrawablePadding(TextView textView)
    {
    	if (DeviceInformation.getSdkVersion() == VERSION_CODES.JELLY_BEAN)
    	{
	    	int padding = textView.getCompoundDrawablePadding();
	    	textView.setCompoundDrawablePadding(0);
	    	textView.setCompoundDrawables(null, null, null, null);
	    	textView.setCompoundDrawablePadding(padding);
    	}
    }
}
