package com.telteno.ms.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.antitheft.DeviceAdministrator;
import com.telteno.common.BuildConfiguration;
import com.telteno.common.DateUtils;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.FClock;
import com.telteno.core.Ntp;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.SubscriptionManager;
import com.telteno.core.feature.Feature;
import com.telteno.core.feature.parentalcontrol.IParentalControlSettingsNotifier;
import com.telteno.core.feature.parentalcontrol.SettingChangedInfo;
import com.telteno.ms.R;
import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettingsNotifier;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ms.ui.pagenavigation.NavigationMenuManager;
import com.telteno.ms.ui.pagenavigation.PageNavigator;
import com.telteno.parentalcontrol.ParentalControl;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;

public class MainActivity
	extends TrackableActivity
	implements SubscriptionManager.OnSubscriptionStatusListener,
			ApplicationSettingsNotifier.OnSettingsChangedListener,
			AntiTheftSettings.OnSettingChangedListener,
			IParentalControlSettingsNotifier.OnSettingChangedListener,
			Handler.Callback,
			IabActivityHelper.IIabWrapper
{
	final private String logTag = MainActivity.class.getSimpleName();

	private final String CURRENT_PAGE_KEY = "cur_page";
	private final String FRAGMENT_ARGUMENTS_KEY = "fragment_arguments";
	private final int REFRESH_MESSAGE = 7000;

	private int MESSAGE_SUBSCRIPTION_REFRESH = 7003;
	private final int MESSAGE_SETTINGS_REFRESH = 7004;

	private ActionBarDrawerToggle drawerToggle;
	private String currentLanguage;
	private NavigationMenuManager navigationMenuManager;

	Handler handler;
	PageNavigator pageNavigator;
	private PageType pendingPageType = null;
	Bundle fragmentArguments = null;
	private boolean paused = true;

	private Intent pendingIntent = null;
	private static final int MESSAGE_START_OFFER_REQUEST = 7006;

	private static final int MESSAGE_FORWARD_PURCHASE_SUCCESS_TO_UHA = 7005;

	private static final int MESSAGE_HANDLE_SAFE_EXPIRED = 7009;
	private static final int MESSAGE_SETTINGS_GCM_CLIENT_ID_CHANGED = 7010;

	private final IabActivityHelper iabHelper = new IabActivityHelper();
	
	private static final int REQUEST_CODE_EXPIRED_SCREEN = 5438;

	private boolean startupDialogsPending = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Unactivated installs are sent to the splash screen and this activity returns before the
		// handler and navigator exist. That is why the later lifecycle methods check them for
		// null.
		if (UiHelper.redirectToSplashIfNotActivated(this))
		{
			return;
		}

		// The handler must exist before getPageTypeFromIntent runs below, because several intent
		// branches post messages to it.
		handler = new Handler(this);

		UiHelper.lockOrientationOnSmallScreen(this);

		setContentView(R.layout.activity_main);

		pageNavigator = new PageNavigator(this);

		final MainActivity activity = this;
		final View view = findViewById(R.id.activity_main_container);
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself so the menu manager is built only once, after the
				// first layout. Until then navigationMenuManager stays null.
				activity.findViewById(R.id.activity_main_container).getViewTreeObserver().removeGlobalOnLayoutListener(this);
				activity.navigationMenuManager = new NavigationMenuManager(activity, pageNavigator);
			}
		});
		
		SubscriptionManager.getInstance().addListener(this);
		
		PageType pageType;
		if (savedInstanceState != null)
		{
			fragmentArguments = savedInstanceState.getBundle(FRAGMENT_ARGUMENTS_KEY);
			// The saved int is the ordinal written by onSaveInstanceState, so restore depends on
			// PageType keeping the same constant order.
			pageType = PageType.values()[savedInstanceState.getInt(CURRENT_PAGE_KEY)];
		}
		else
		{
			fragmentArguments = new Bundle();
			pageType = getPageTypeFromIntent(getIntent());
		}

		RuntimeEngine.getInstance().getScanStateHandler().isScanRunning();

		if (pageType != null)
		{
			pageNavigator.navigateTo(pageType, null);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		if (drawer != null)
		{
			drawerToggle = new ActionBarDrawerToggle(
					this,
					drawer);
			drawer.setDrawerListener(drawerToggle);
			drawerToggle.syncState();
		}
		else
		{
			ActionBar actionBar = getActionBar();
			if (actionBar != null)
			{
				actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}
	}

	/***
	 * Returns page type based on the intent contents. Might modify other activity objects if necessary.
	 * @param intent
	 * @return PageType, or null if the intent does not request a page display.
     */
	private PageType getPageTypeFromIntent(Intent intent)
	{
		// A relaunch from history carries the old intent again. Returning null keeps its extras
		// from being acted on twice.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0)
		{
			// Don't react on relaunch.
			return null;
		}
		PageType newPage = null;
		// Reset on every intent, so only the user-start or stats extras below leave the startup
		// dialogs pending.
		startupDialogsPending = false;

		if (intent.getBooleanExtra("intent_scanning_ongoing", false) ||
			intent.getBooleanExtra("intent_show_infections", false))
		{
			newPage = PageType.ANTI_VIRUS;
			intent.removeExtra("intent_scanning_ongoing");
		}
		else if (intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false))
		{
			newPage = PageType.MORE;
			// Handled from more page instead.
		}
		else if (intent.getBooleanExtra("intent_start_scanning", false))
		{
			ScanStateHandler handler = RuntimeEngine.getInstance().getScanStateHandler();
			intent.removeExtra("intent_start_scanning");
			final Feature feature = Feature.ANTI_VIRUS;
			final boolean allowed = Feature.Offering.fromSubscription().allows(getApplicationContext(), feature);

			if (allowed && !handler.hasActiveScan())
			{
				handler.messageHandler.sendEmptyMessage(501);
			}
		}
		else if (intent.getBooleanExtra("intent_show_upgrade_view", false))
		{
			SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
			ExpirationInfo ei = subscriptionManager.getExpirationInfo();
			newPage = BuildConfiguration.getInstance().isFeatureAllowed(ei, subscriptionManager.getServiceState()) ?
					  PageType.SUBSCRIBE : PageType.HOME;
			intent.removeExtra("intent_show_upgrade_view");
		}
		else if (intent.getBooleanExtra("intent_show_at", false))
		{
			newPage = PageType.ANTI_THEFT;
		}
		else if (intent.getBooleanExtra("intent_show_finder", false))
		{
			newPage = PageType.FINDER;
		}
		else if (intent.getBooleanExtra("intent_show_home", false))
		{
			newPage = PageType.HOME;
		}
		else if (intent.getBooleanExtra("intent_show_pc", false))
		{
			newPage = PageType.PARENTAL_CONTROL;
		}
		else if (intent.getBooleanExtra("intent_purchase_error", false))
		{
			newPage = PageType.SUBSCRIBE;
		}
		else if (intent.getBooleanExtra("intent_purchase_success", false))
		{
			newPage = PageType.SUBSCRIBE;
			// Posted rather than started directly, so the activity launch runs after the current
			// lifecycle call returns.
			handler.sendEmptyMessage(MESSAGE_FORWARD_PURCHASE_SUCCESS_TO_UHA);
		}
		else if (intent.getBooleanExtra("intent_forward_to_update_helper", false))
		{
			intent.removeExtra("intent_forward_to_update_helper");
			// The clone is retargeted to UpdateHelperActivity, which leaves the activity's own
			// intent unchanged.
			pendingIntent = (Intent)intent.clone();
			pendingIntent.setClass(this, UpdateHelperActivity.class);
			handler.sendEmptyMessage(MESSAGE_START_OFFER_REQUEST);
		}
		else if (intent.getBooleanExtra("intent_show_sb", false))
		{
			newPage = PageType.SAFE_BROWSER;
		}
		else if (intent.getBooleanExtra("intent_safe_expired", false))
		{
			boolean forced = intent.getBooleanExtra("show_forced", false);
			newPage = PageType.HOME;
			// arg1 carries the forced flag, 1 for forced and 0 otherwise. handleMessage reads it
			// back.
			handler.sendMessage(handler.obtainMessage(MESSAGE_HANDLE_SAFE_EXPIRED, forced ? 1 : 0, 0));
		}
		else if (intent.getBooleanExtra("intent_app_started_by_user", false))
		{
			intent.removeExtra("intent_app_started_by_user");
			startupDialogsPending = true;
		}
		else if (intent.getBooleanExtra("intent_show_stats", false))
		{
			startupDialogsPending = true;
		}
		// Stores the intent with its removed extras, so a later getIntent does not see them again.
		setIntent(intent);
		return newPage;
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		PageType newPage = getPageTypeFromIntent(intent);

		if (newPage != null)
		{
			if (!paused)
			{
				pageNavigator.navigateTo(newPage, null);
			}
			else
			{
				// While paused, navigation is deferred until onResumeFragments, when fragment
				// transactions can run again.
				pendingPageType = newPage;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before the early return below, so handleMessage and onNewIntent treat the
		// activity as visible from here on.
		paused = false;

		if (isFinishing() || UiHelper.redirectToSplashIfNotActivated(this))
		{
			return;
		}

		// Registered on every resume and removed in onPause, so callbacks only arrive while in the
		// foreground.
		ApplicationSettingsNotifier.getInstance().addListener(this);
		AntiTheft.getInstance().getSettings().addListener(this);
		ParentalControl.getInstance().getSettingsNotifier().addListener(this);

		if (startupDialogsPending)
		{
			startupDialogsPending = false;

			// An empty product_available_status string disables the expiring dialog entirely.
			boolean showExpiringDialog = true;
			if (BuildConfiguration.getInstance().resources.getString(R.string.product_available_status).isEmpty())
			{
				showExpiringDialog = false;
			}
			if (showExpiringDialog)
			{
				ExpirationInfo.Status expStatus = SubscriptionManager.getInstance().getExpirationInfo().status;
				// Only Free, ExpiresSoon and ExpiresVerySoon subscriptions get the dialog.
				showExpiringDialog = (expStatus == ExpirationInfo.Status.Free) ||
						(expStatus == ExpirationInfo.Status.ExpiresSoon) ||
						(expStatus == ExpirationInfo.Status.ExpiresVerySoon);
			}
			if (showExpiringDialog)
			{
				Date showDate = ApplicationSettings.getInstance().getDate(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE);
				FClock clock = FClock.getInstance();
				// When fixedTime holds -1000, the NTP date is used instead of the synced clock.
				Date currentDate = clock.fixedTime != -1000L ? new Date(clock.fixedTime) : Ntp.getInstance(this).getCurrentDate();
				// Limits the dialog to once per calendar day. An unset date always allows it.
				showExpiringDialog = DateUtils.isUnset(showDate) || !DateUtils.isSameDay(currentDate, showDate);
			}
			if (showExpiringDialog)
			{
				pageNavigator.navigateTo(PageType.HOME, null);
				handler.sendMessage(handler.obtainMessage(MESSAGE_HANDLE_SAFE_EXPIRED, 0, 0));
			}
			else if (RuntimeEngine.getInstance().localStats.isPending())
			{
				UiHelper.openProtectionStatistics(false);
			}
			else
			{
				// The rate request is only considered when parental control is inactive and its
				// onboarding is enabled in resources.
				boolean allowOnboardingBeforeRequestingRate = !Feature.PARENTAL_CONTROL.isActive(this) && BuildConfiguration.getInstance().resources.getBoolean(R.bool.parental_control_onboarding_enabled);
				if (allowOnboardingBeforeRequestingRate)
				{
					if (RateAndReviewRequestManager.isRequestDue())
					{
						RateAndReviewRequestDialogFragment fragment = RateAndReviewRequestDialogFragment.newInstance();
						fragment.show(getSupportFragmentManager(), null);
					}
				}
			}
		}

		String iso3Language = "";
		try {
			iso3Language = Locale.getDefault().getISO3Language();
		} catch (MissingResourceException e) {
			iso3Language = "";
		}

		// currentLanguage starts null, so the first resume always clears the title size cache.
		if (!iso3Language.equals(currentLanguage))
		{
			currentLanguage = iso3Language;
			FeatureViewTitleTextSizeSetter.clearCache();
		}
	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		if (handler != null)
		{
			// Refreshes warnings on each resume, because REFRESH_MESSAGE does nothing while
			// paused.
			handler.sendEmptyMessage(REFRESH_MESSAGE);
		}
		// Paired with setActivity(false, this) in onDestroy.
		RuntimeEngine.getInstance().getScanStateHandler().setActivity(true, this);
	}

	@Override
	protected final void onResumeFragments()
	{
		super.onResumeFragments();
		if (pendingPageType != null)
		{
			pageNavigator.navigateTo(pendingPageType, null);
			pendingPageType = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back from any other page returns to HOME first. Only HOME leaves the activity.
		if (pageNavigator.currentPage != PageType.HOME) {
			pageNavigator.navigateTo(PageType.HOME, null);
			return;
		}
		// IllegalStateException from the framework back handling is swallowed, so back never
		// crashes the activity.
		try {
			super.onBackPressed();
		} catch (IllegalStateException ignored) {
		}
	}

	@Override
	public void onPause()
	{
		paused = true;
		if (pageNavigator != null)
		{
			// Remembers the visible page so onResumeFragments restores it and onSaveInstanceState
			// saves it.
			pendingPageType = pageNavigator.currentPage;
		}
		ApplicationSettingsNotifier.getInstance().removeListener(this);
		AntiTheft.getInstance().getSettings().removeListener(this);
		ParentalControl.getInstance().getSettingsNotifier().removeListener(this);
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		SubscriptionManager.getInstance().removeListener(this);

		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
		}

		RuntimeEngine.getInstance().getScanStateHandler().setActivity(false, this);
		super.onDestroy();
	}

	@Override
	protected void  onSaveInstanceState(Bundle outState) {
		final Fragment fragment = pageNavigator.currentFragment;
		if (fragment != null && BaseFeatureView.class.isAssignableFrom(fragment.getClass()))
		{
			final BaseFeatureView feature = (BaseFeatureView)fragment;
			feature.dismissDialogOnPause();
		}

		super.onSaveInstanceState(outState);
		// onPause runs before saving, so this is normally the last visible page. It defaults to
		// HOME when nothing was recorded.
		final PageType page = pendingPageType == null ? PageType.HOME : pendingPageType;
		outState.putInt(CURRENT_PAGE_KEY, page.ordinal());
		outState.putBundle(FRAGMENT_ARGUMENTS_KEY, fragmentArguments);
	}

	@Override
	public final void onSettingChanged(ApplicationSettings.Key key)
	{
		switch (key)
		{
			case INFECTION_STATUS:
			case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
			case ENABLE_BROWSING_PROTECTION:
				{
					handler.sendEmptyMessage(REFRESH_MESSAGE);
				}
				break;
			case GCM_CLIENT_ID:
				{
					handler.sendEmptyMessage(MESSAGE_SETTINGS_GCM_CLIENT_ID_CHANGED);
				}
				break;
			default:
				break;
		}
	}

	private void  updateAntiVirusWarning() {
		boolean virusScanOnMount = ApplicationSettings.getInstance().isVirusScanOnStorageMounted();
		boolean backgroundScanHandled = !RuntimeEngine.getInstance().getScanStateHandler().hasActiveScan() &&
										ApplicationSettings.getInstance().isBrowsingProtectionEnabled();

		// NONE only when anti-virus is active, scan-on-mount is off and backgroundScanHandled is
		// false. Any other combination gives MEDIUM.
		boolean antiVirusWarningPresent = !(Feature.ANTI_VIRUS.isActive(this) && !virusScanOnMount && !backgroundScanHandled);
		pageNavigator.setWarningLevel(PageType.ANTI_VIRUS, antiVirusWarningPresent ?
										PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
	}

	@Override
	public final void onSettingChanged(AntiTheftSettings.Key key)
	{
		switch (key)
		{
			case ENABLE_REMOTE_ANTITHEFT:
				{
					handler.sendEmptyMessage(REFRESH_MESSAGE);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public final void onSettingChanged(SettingChangedInfo info) {
		if (info.key == ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED)
		{
			handler.sendEmptyMessage(REFRESH_MESSAGE);
		}
	}

	@Override
	public final void onStatusChanged(ServiceState serviceState)
	{
		if (navigationMenuManager != null)
		{
			navigationMenuManager.refreshMenu();
		}

		// While paused, the activity falls back to HOME on resume. In the foreground it only
		// leaves the current page if that page became disabled.
		if (paused)
		{
			pendingPageType = PageType.HOME;
		}
		else
		{
			if (!PageNavigator.isPageEnabled(this, pageNavigator.currentPage, true))
			{
				pageNavigator.navigateTo(PageType.HOME, null);
			}
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what)
		{
			case REFRESH_MESSAGE:
				// Skipped while paused, since onPostResume sends a new refresh on resume.
				if (!paused)
				{
					boolean safeWarning = !Feature.BROWSING_PROTECTION.isActive(this) && !Feature.PARENTAL_CONTROL.isActive(this);
					pageNavigator.setWarningLevel(PageType.SAFE_BROWSER, safeWarning ?
							PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
					updateAntiVirusWarning();
					boolean ATSettingsWarning = getResources().getBoolean(R.bool.at_enabled) &&
												!AntiTheft.getInstance().isAvailable();
					pageNavigator.setWarningLevel(PageType.ANTI_THEFT, ATSettingsWarning ?
							PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
					boolean AdminInactive = !DeviceAdministrator.getInstance().isAdminActiveAndValid();
					pageNavigator.setWarningLevel(PageType.FINDER, AdminInactive ?
							PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
				}
				return true;

			// Same value as MESSAGE_SUBSCRIPTION_REFRESH.
			case 7003:
				if (RuntimeEngine.getInstance().getScanStateHandler().isScanRunning())
				{
					RuntimeEngine.getInstance().getScanStateHandler().refreshActivity();
				}

				if (!paused)
				{
					handler.sendEmptyMessage(REFRESH_MESSAGE);
				}
				return true;

			case MESSAGE_SETTINGS_REFRESH:
				if (!paused)
				{
					Class fr = RuntimeEngine.getInstance().getScanStateHandler().getCurrentFragmentClass();

					// The anti-virus page shows whichever fragment class the scan state handler
					// reports. The page is re-shown only if it is the current one.
					PageNavigator.PageItem item = pageNavigator.pageItems.get(PageType.ANTI_VIRUS);
					item.fragmentClass = fr;
					if (pageNavigator.currentPage == PageType.ANTI_VIRUS)
					{
						pageNavigator.showFragment(item.fragmentClass, null);
					}
					updateAntiVirusWarning();
				}
				return true;

			case MESSAGE_FORWARD_PURCHASE_SUCCESS_TO_UHA:
				Intent intent = new Intent(this, UpdateHelperActivity.class);
				intent.putExtra("updatehelper.starting_dialog_code", 3);
				startActivityForResult(intent, 0);
				return true;

			case MESSAGE_START_OFFER_REQUEST:
				if (pendingIntent != null)
				{
					startActivity(pendingIntent);
					pendingIntent = null;
				}
				return true;

			case MESSAGE_HANDLE_SAFE_EXPIRED:
				boolean forced = message.arg1 == 1;
				boolean open_stats = getResources().getBoolean(R.bool.safe_expired_open_protection_statistics);
				// A forced request, or the resource flag being off, opens the expired screen for a
				// result. Otherwise protection statistics open.
				if (forced || !open_stats)
				{
					startActivityForResult(new Intent(this, SafeExpiredActivity.class), REQUEST_CODE_EXPIRED_SCREEN);
				}
				else
				{
					UiHelper.openProtectionStatistics(true);
				}
				return true;
			case MESSAGE_SETTINGS_GCM_CLIENT_ID_CHANGED:
				// Reuses the status refresh. The service state argument is not read there.
				onStatusChanged(null);
				return true;
		}
		// Unknown message codes are reported as not handled.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Billing results are consumed first and are not forwarded anywhere else.
		if (iabHelper.handleActivityResult(this, requestCode, resultCode, data))
		{
			return;
		}
		else if (requestCode == REQUEST_CODE_EXPIRED_SCREEN)
		{
			switch (resultCode)
			{
				// Result -11 refreshes the current feature view. Result -12 opens account
				// creation.
				case -11:
					UiHelper.refreshFeatureView(pageNavigator.currentFragment);
					break;
				case -12:
					Intent loginIntent = new Intent(this, SafeloginActivity.class);
					loginIntent.putExtra("safe.create.account", true);
					startActivity(loginIntent);
					break;
			}
		}
		else
		{
			// Any other result goes to the current fragment, which must exist at this point.
			pageNavigator.currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public final void onIabSetupReady()
	{
		iabHelper.setup(this);
	}

	@Override
	public final void onUpgradeFragmentRequested(UpgradeFragment upgradeFragment)
	{
		iabHelper.handleUpgradeFragment(this, upgradeFragment);
	}

	@Override
	public final void onIabDisposeRequested()
	{
		iabHelper.dispose(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle != null)
		{
			// The drawer toggle gets the first chance at the item, so the home button opens the
			// drawer.
			if (drawerToggle.onOptionsItemSelected(item)) {
				return true;
			}

			switch (item.getItemId()) {
				case android.R.id.home:
					if (pageNavigator.currentPage != PageType.HOME) {
						pageNavigator.navigateTo(PageType.HOME, null);
					}
					return true;
			}

			return super.onOptionsItemSelected(item);
		}

		return true;
	}
}
