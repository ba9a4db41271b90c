/*
 * Runs the parental control settings screen. Its switches, rows and security code field post
 * message codes to the base class handler, and handleMessage carries out each action: turning the
 * feature on or off, toggling application control, opening the app, web-category and security-code
 * screens, or starting the setup wizard. refreshSettingsState rebuilds the controls' checked and
 * enabled states from the feature state, the PARENTAL_CONTROL_ENABLED setting and
 * ApplicationControl. It runs on resume, after the app-count loader finishes, and whenever that
 * setting changes. The unlocked flag in SecurityCodeCache is shared across screens; actions behind
 * the code set it, and the relocking paths clear it.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.style.ClickableSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.antitheft.DeviceAdministrator;
import com.telteno.applicationcontrol.ApplicationControl;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.core.feature.parentalcontrol.IParentalControlSettings;
import com.telteno.core.feature.parentalcontrol.IParentalControlSettingsNotifier;
import com.telteno.core.feature.parentalcontrol.SettingChangedInfo;
import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.engine.SecurityCodeCache;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.ui.dialogs.AccessibilityInfoDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.parentalcontrol.ParentalControl;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.List;
import java.util.Vector;

/**
 * Parental control settings screen. Every action behind the security code goes through
 * dispatchOrPrompt, which runs it at once when SecurityCodeCache is unlocked and otherwise hands
 * it to the base class to prompt first. Handlers that unlock set both SecurityCodeCache.unlocked
 * and trustedNumberFragment.saveToDb, keeping the two in step.
 */
public class ParentalControlFragment extends BaseFeatureView implements FsmsSimpleSwitchItem.OnCheckedChangeListener,
		IParentalControlSettingsNotifier.OnSettingChangedListener, View.OnClickListener, View.OnFocusChangeListener,
		LoaderManager.LoaderCallbacks, BaseDialog.DialogResultListener {

	/**
	 * Message codes go to the base class handler and are matched in handleMessage; codes this
	 * class does not match fall through to super.handleMessage.
	 */
	private static final int MSG_FOCUS_SECURITY_CODE = 2;
	private static final int MSG_ACCESSIBILITY_CHANGED = 4;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they are separate
	 * from the message codes.
	 */
	private static final int REQUEST_TIME_LIMITS_ENABLE = 192;
	private static final int REQUEST_START_SETUP = 193;
	private static final int MSG_SWITCH_ENABLE_PC = 194;
	private static final int MSG_SWITCH_DISABLE_PC = 195;
	private static final int MSG_RESTART_AND_REFRESH = 196;
	private static final int MSG_SWITCH_SHOW_APP_LIST = 197;
	private static final int MSG_SWITCH_DISABLE_PC_APP_CONTROL = 198;
	private static final int MSG_SWITCH_SHOW_WEB_LIST = 199;
	private static final int MSG_SWITCH_SHOW_APP_EXCLUDE_LIST = 200;
	private static final int MSG_CHANGE_SECURITY_CODE = 201;
	private static final int MSG_FOCUS_SECURITY_CODE_ID = 202;
	/**
	 * When posted with arg1 == 1, as onResume does for the setup extra, the setup wizard is
	 * skipped even if an account or accessibility is missing.
	 */
	private static final int MSG_PRECHECK_SETUP = 203;
	private static final int MSG_OPEN_ACCESSIBILITY_SERVICE = 204;
	private static final int MSG_HAS_ACCESSIBILITY_SERVICE = 205;

	private FsmsSimpleSwitchItem parentalControlSwitch;
	private TextView statusText;

	private FsmsSimpleSwitchItem appControlSwitch;
	private TextView timeLimitsStatusText;
	private View timeLimitsRow;
	private View appControlLabel;
	private View webControlLabel;
	private FsmsNumberedSettingItem appListItem;
	private View timeLimitsLabel;
	private FsmsSettingItem securityCodeItem;
	private View pinTitleView;
	private View pinHintView;
	private View pinDividerView;
	private EditText securityCodeEdit;
	private FsmsNumberedSettingItem webCategoriesItem;
	/**
	 * Found in onViewCreated. Its saveToDb flag is kept equal to SecurityCodeCache.unlocked by
	 * every handler that locks or unlocks.
	 */
	private TrustedNumberFragment trustedNumberFragment;
	private ApplicationControl applicationControl;
	private WebContentCategoryToUiHelper webCategoryHelper;

	private FsmsSettingItem accessibilityItem;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.parental_control_feature_layout, container, false);
		UiHelper.noOp();
		return rootView;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		parentalControlSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.pc_parental_control_switch);
		statusText = (TextView) view.findViewById(R.id.pc_parental_control_status);
		appControlSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.pc_application_control_switch);
		timeLimitsStatusText = (TextView) view.findViewById(R.id.pc_time_limits_status);
		timeLimitsRow = view.findViewById(R.id.pc_time_limits_row);
		appControlLabel = view.findViewById(R.id.pc_application_control_title);
		webControlLabel = view.findViewById(R.id.pc_web_control_title);
		webCategoriesItem = (FsmsNumberedSettingItem) view
				.findViewById(R.id.pc_web_control_categories_unlisted_item);
		appListItem = (FsmsNumberedSettingItem) view.findViewById(R.id.pc_app_list_items);
		timeLimitsLabel = view.findViewById(R.id.pc_time_limits_title);
		securityCodeItem = (FsmsSettingItem) view.findViewById(R.id.pc_security_code_item);
		pinTitleView = view.findViewById(R.id.security_code_pin_title_text);
		pinHintView = view.findViewById(R.id.security_code_pin_notice_box);
		pinDividerView = view.findViewById(R.id.security_code_pin_divider);
		securityCodeEdit = (EditText) view.findViewById(R.id.security_code_edit);
		securityCodeEdit.setOnFocusChangeListener(this);
		accessibilityItem = (FsmsSettingItem) view.findViewById(R.id.pc_accessibility_service_item);

		securityCodeEdit.setLongClickable(false);
		// Long click is turned off, and the selection action mode is only created while the code
		// is unlocked, so the cut/copy/paste menu is offered only after unlocking.
		securityCodeEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
    			@Override
    			public void onDestroyActionMode(ActionMode arg0) {
    			}
    
    			@Override
    			public boolean onCreateActionMode(ActionMode arg0, Menu arg1) {
    				return SecurityCodeCache.getInstance().unlocked;
    			}
    
    			@Override
    			public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1) {
    				return false;
    			}
    
    			@Override
    			public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
    				return false;
    			}
    		});

		// This lookup must run before onActivityCreated, which reads trustedNumberFragment;
		// Android calls onViewCreated first.
		trustedNumberFragment = (TrustedNumberFragment) getFragmentManager().findFragmentById(
				R.id.trusted_number_fragment);
		applicationControl = RuntimeEngine.getInstance().getApplicationControl();

		// Starts ApplicationListAsyncTaskLoader; its result arrives in onLoadFinished and sets
		// appCount.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		getActivity().getIntent().putExtra("extra_editor_type", 501);
		// Brings the trusted-number fragment's save flag in line with the unlock state that may
		// carry over from an earlier visit.
		trustedNumberFragment.saveToDb = SecurityCodeCache.getInstance().unlocked;
		webCategoryHelper = new WebContentCategoryToUiHelper(getActivity());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final void onResume() {
		super.onResume();

		Intent startIntent = getActivity().getIntent();
		// The setup extra is removed once read, so a later resume of the same activity does not
		// start setup a second time.
		boolean launchSetUp = startIntent.getBooleanExtra("extra_09gdnb276  ,sj", false);

		if (launchSetUp) {
			startIntent.removeExtra("extra_09gdnb276  ,sj");
			// arg1 of 1 makes MSG_PRECHECK_SETUP skip the wizard and post the feature change
			// directly.
			Message msg = handler.obtainMessage(MSG_PRECHECK_SETUP, 1, 0);
			handler.sendMessage(msg);
		} else {
			refreshSettingsState();
		}
		// The switch listener is attached after the refresh. Because onPause detaches it, the
		// setChecked calls made during the refresh do not reach onSwitchChecked.
		parentalControlSwitch.setOnCheckedChangedListener(this);
		appControlSwitch.setOnCheckedChangedListener(this);
		timeLimitsRow.setOnClickListener(this);
		webCategoriesItem.setOnClickListener(this);
		appListItem.setOnClickListener(this);
		securityCodeItem.setOnClickListener(this);
		accessibilityItem.setOnClickListener(this);

		// Paired with removeListener in onPause, so setting changes reach this fragment only while
		// it is resumed.
		ParentalControl.getInstance().getSettingsNotifier().addListener(this);
	}

	@Override
	public final void onPause() {
		// The code is relocked only when the fragment is being removed or the activity is
		// finishing; otherwise the unlock carries over into the next resume.
		if (isRemoving() || getActivity().isFinishing()) {
			securityCodeEdit.clearFocus();
			SecurityCodeCache.getInstance().unlocked = false;
			trustedNumberFragment.saveToDb = false;
		}

		ParentalControl.getInstance().getSettingsNotifier().removeListener(this);
		// Only the parental control switch listener is detached here; onResume reattaches both
		// switches.
		parentalControlSwitch.setOnCheckedChangedListener(null);

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The trusted-number fragment of this page's layout sits in the activity's fragment
		// manager; it leaves with the page, so that the page's layout can be inflated again.
		if (isRemoving()) {
			// commitAllowingStateLoss lets the removal go through even when the activity's state
			// has already been saved.
			getFragmentManager().beginTransaction().remove(trustedNumberFragment).commitAllowingStateLoss();
		}
		super.onDestroyView();
	}

	private void refreshSettingsState() {
		FragmentActivity activity = getActivity();
		// The method can run from a posted handler message after the fragment has detached, when
		// getActivity() is null.
		if (null == activity) {
			return;
		}

		boolean featureActive = Feature.PARENTAL_CONTROL.isActive(activity);
		// The controls are enabled only when the feature is active and the
		// PARENTAL_CONTROL_ENABLED setting is also true. The main switch itself follows
		// featureActive alone.
		boolean enabled = featureActive;
		if (enabled) {
			ParentalControlSettings settings = ParentalControlSettings.getInstance();

			boolean isParentalControlEnabled = settings.readSetting(ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED);
			enabled = isParentalControlEnabled;
		}
		parentalControlSwitch.setChecked(featureActive);
		parentalControlSwitch.setActivated(featureActive);

		boolean appControlEnabled = applicationControl.isActive();
		appControlSwitch.setChecked(appControlEnabled);
		appControlSwitch.setEnabled(enabled);
		timeLimitsStatusText.setEnabled(enabled);
		// Time limits need application control on as well. For example, with the feature enabled
		// but app control off, the row stays disabled.
		timeLimitsRow.setEnabled(enabled && appControlEnabled);
		appControlLabel.setEnabled(enabled);
		webControlLabel.setEnabled(enabled);
		webCategoriesItem.setEnabled(enabled);
		appListItem.setEnabled(enabled);

		webCategoriesItem.setItemNumber(countUnlistedCategories());
		// appCount stays null until the loader delivers. Once it does, the number shown is the
		// loaded app count minus the allowed packages; for example, 40 apps with 12 allowed shows
		// 28.
		if (null != appCount) {
			int allowedApps = applicationControl.getPackageNames(true).size();
			appListItem.setItemNumber(appCount - allowedApps);
		} else {
			appListItem.setItemNumber(0);
		}

		timeLimitsLabel.setEnabled(enabled);
		securityCodeItem.setEnabled(enabled);

		pinTitleView.setEnabled(enabled);
		pinHintView.setEnabled(enabled);
		pinDividerView.setEnabled(enabled);
		securityCodeEdit.setEnabled(enabled);
		accessibilityItem.setEnabled(enabled);

		boolean showAccessibilityItem = FsAccessibility.hasAccessibilitySupport(activity)
				&& !FsAccessibility.isServiceEnabled(getActivity());
		// The accessibility row and its description are hidden when the device lacks support or
		// the service is already on. Nothing in this class makes them visible again.
		if (!showAccessibilityItem) {
			accessibilityItem.setVisibility(View.GONE);
			getView().findViewById(R.id.pc_accessibility_service_description).setVisibility(View.GONE);
		}

		// Scale title text sizes
		FeatureViewTitleTextSizeSetter.setFeatureTextSize(parentalControlSwitch.label);

		setupStatusText(statusText);
	}

	private void setupStatusText(TextView textView) {
		boolean active = Feature.PARENTAL_CONTROL.isActive(getActivity());
		textView.setText(active ? R.string.pc_status_on : R.string.pc_status_off);
		textView.setTextColor(getResources().getColor(active ? R.color.status_enabled : R.color.status_disabled));
	}

	private int countUnlistedCategories() {
		// Starts from the category names whose value is 1 and drops the codes that the helper
		// folds into other items as extra categories. For example, 10 names, 3 of them extra
		// codes, gives 7. Vector.remove drops only the first match of each code.
		Vector<String> allCategories = ParentalControlSettings.getInstance().getCategoryNamesWithValue1();
		for (WebContentCategoryToUiHelper.CategoryItem categoryItem : webCategoryHelper.items) {
			for (OrspCommon.OrspCategory cat : categoryItem.extraCategories) {
				allCategories.remove(cat.code);
			}
		}
		return allCategories.size();
	}

	@Override
	final String getPrefix() {
		return "ParentalControlFragment";
	}

	// Event handling

	@Override
	public final void onSwitchChecked(FsmsSimpleSwitchItem switchItem, boolean isChecked) {
		// The parental switch posts MSG_SWITCH_ENABLE_PC for both on and off; handleMessage reads
		// the switch state to tell which it is. Nothing is posted when the switch already matches
		// the feature state.
		if (switchItem.getId() == parentalControlSwitch.getId()) {
			if (Feature.PARENTAL_CONTROL.isActive(getActivity()) != isChecked) {
				handler.sendEmptyMessage(MSG_SWITCH_ENABLE_PC);
			}
		} else if (switchItem.getId() == appControlSwitch.getId()) {
			// Toggling app control needs the security code, so it goes through dispatchOrPrompt.
			// It is only dispatched when the switch differs from ApplicationControl.isActive().
			if (applicationControl.isActive() != isChecked) {
				dispatchOrPrompt(MSG_SWITCH_DISABLE_PC_APP_CONTROL);
			}
		}
	}

	@Override
	public final void onSettingChanged(SettingChangedInfo changeInfo) {
		if (changeInfo.key == ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED) {
			// The change is posted rather than refreshed inline, so refreshSettingsState runs from
			// the handler's message loop.
			handler.sendEmptyMessage(MSG_RESTART_AND_REFRESH);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_START_SETUP) {
			// Without a password set, the wizard result is ignored and the feature state is left
			// as it was. With one, the code is unlocked, and a RESULT_OK result turns the feature
			// on while any other result turns it off.
			if (FSMSPasswordUtility.hasPassword()) {
				SecurityCodeCache.getInstance().unlocked = true;
				trustedNumberFragment.saveToDb = true;
				RuntimeEngine.getInstance().postFeatureChange(Feature.PARENTAL_CONTROL.ordinal(),
						resultCode == Activity.RESULT_OK);
			}
		} else if (requestCode == REQUEST_TIME_LIMITS_ENABLE) {
			if (resultCode == Activity.RESULT_OK) {
				SharedPreferences prefs = getActivity().getSharedPreferences("fsms_shared.prefs",
						Application.MODE_PRIVATE);
				Editor edit = prefs.edit();
				// Records the one-time consent to time limits. After this,
				// MSG_SWITCH_DISABLE_PC_APP_CONTROL turns app control on without reopening the
				// list.
				edit.putBoolean("pref_time_limit_once", true);
				edit.apply();
				applicationControl.checkAccess(true);
				handler.sendEmptyMessage(MSG_RESTART_AND_REFRESH);
			} else {
				SharedPreferences prefs = getActivity().getSharedPreferences("fsms_shared.prefs",
						Application.MODE_PRIVATE);
				boolean agreed = prefs.getBoolean("pref_time_limit_once", false);
				// If the list was cancelled before consent was ever given, the switch the user
				// just turned on is put back.
				if (!agreed) { // Reset back to unchecked
					appControlSwitch.setChecked(false);
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_SWITCH_ENABLE_PC) {
			ParentalControlSettings settings = ParentalControlSettings.getInstance();
			// When the PARENTAL_CONTROL_ENABLED setting is false, the switch cannot act: the code
			// is relocked, a toast is shown, and the switch goes back to the current feature
			// state.
			if (!settings.readSetting(ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED)) {
				securityCodeEdit.clearFocus();
				// And set security code to inactive
				SecurityCodeCache.getInstance().unlocked = false;
				trustedNumberFragment.saveToDb = false;
				Toast.makeText(getActivity(), R.string.pc_security_code_enable, Toast.LENGTH_SHORT).show();
				parentalControlSwitch.setChecked(Feature.PARENTAL_CONTROL.isActive(getActivity()));
			} else {
				if (parentalControlSwitch.isChecked()) {
					// Turning on goes straight to the precheck only when a password exists and
					// device admin is active and valid; otherwise the setup wizard collects what
					// is missing.
					boolean pcReady = FSMSPasswordUtility.hasPassword()
							&& DeviceAdministrator.getInstance().isAdminActiveAndValid();
					if (pcReady) {
						dispatchOrPrompt(MSG_PRECHECK_SETUP);
					} else {
						Intent intent = new Intent(getActivity(), AntiTheftSettingUpActivity.class);
						intent.putExtra("wizard.extra_type", 1);
						startActivityForResult(intent, REQUEST_START_SETUP);
					}
				} else {
					// Turning off needs the code only if parental control is currently enabled in
					// settings.
					boolean active = ParentalControlSettings.getInstance().isParentalControlEnabled();
					if (active) {
						dispatchOrPrompt(MSG_SWITCH_DISABLE_PC);
					}
				}
			}
		} else if (msg.what == MSG_SWITCH_DISABLE_PC) {
			// Reached only once the code is unlocked or the base class prompt has been passed, so
			// the flag is set to unlocked before turning the feature off.
			SecurityCodeCache.getInstance().unlocked = true;
			trustedNumberFragment.saveToDb = true;
			RuntimeEngine.getInstance().postFeatureChange(Feature.PARENTAL_CONTROL.ordinal(), false);
		} else if (msg.what == MSG_PRECHECK_SETUP) {
			SecurityCodeCache.getInstance().unlocked = true;
			trustedNumberFragment.saveToDb = true;
			FragmentActivity activity = getActivity();

			String adminEmail = ApplicationSettings.getInstance().getSetting(ApplicationSettings.Key.EMAIL_ADDRESS);
			// A null or empty stored email is not counted as missing. It counts as missing only
			// when an address is stored and no account on the device matches it.
			boolean missingEmailAccount = adminEmail != null && adminEmail.length() > 0
					&& !TrustedNumberFragment.hasAccountWithEmail(activity, adminEmail);
			boolean missingAccessibility = FsAccessibility.hasAccessibilitySupport(activity)
					&& !FsAccessibility.isServiceEnabled(activity);

			// The wizard is skipped when forced or when nothing is missing
			boolean showWizard = msg.arg1 != 1 && (missingEmailAccount || missingAccessibility);

			if (showWizard) {
				Intent intent = new Intent(getActivity(), AntiTheftSettingUpActivity.class);
				intent.putExtra("wizard.extra_type", 1);
				startActivityForResult(intent, REQUEST_START_SETUP);
			} else {
				SecurityCodeCache.getInstance().unlocked = true;
				trustedNumberFragment.saveToDb = true;
				RuntimeEngine.getInstance().postFeatureChange(Feature.PARENTAL_CONTROL.ordinal(), true);
			}
		} else if (msg.what == MSG_FOCUS_SECURITY_CODE) {
			// This branch and MSG_ACCESSIBILITY_CHANGED below both relock and refresh; only this
			// one shows a toast.
			securityCodeEdit.clearFocus();
			SecurityCodeCache.getInstance().unlocked = false;
			trustedNumberFragment.saveToDb = false;
			refreshSettingsState();
			Toast.makeText(getActivity(), R.string.pc_security_code_disabled, Toast.LENGTH_LONG).show();
		} else if (msg.what == MSG_ACCESSIBILITY_CHANGED) {
			securityCodeEdit.clearFocus();
			SecurityCodeCache.getInstance().unlocked = false;
			trustedNumberFragment.saveToDb = false;
			refreshSettingsState();
		} else if (msg.what == MSG_RESTART_AND_REFRESH) {
			refreshSettingsState();
		} else if (msg.what == MSG_SWITCH_SHOW_APP_LIST) {
			SecurityCodeCache.getInstance().unlocked = true;
			trustedNumberFragment.saveToDb = true;
			Intent intent = new Intent(getActivity(), ParentalControlApplicationListActivity.class);
			intent.putExtra("extra_is_set_time_limits_mode", true);
			// The result comes back as REQUEST_TIME_LIMITS_ENABLE, where consent is recorded or
			// the switch is reset.
			startActivityForResult(intent, REQUEST_TIME_LIMITS_ENABLE);
		} else if (msg.what == MSG_SWITCH_DISABLE_PC_APP_CONTROL) {
			SecurityCodeCache.getInstance().unlocked = true;
			trustedNumberFragment.saveToDb = true;

			SharedPreferences prefs = getActivity().getSharedPreferences("fsms_shared.prefs",
					Activity.MODE_PRIVATE);
			boolean agreed = prefs.getBoolean("pref_time_limit_once", false);

			// Three cases: switch off turns app control off; switch on with consent given turns it
			// on; switch on without consent opens the time-limit list first to obtain it.
			if (!appControlSwitch.isChecked()) {
				applicationControl.checkAccess(false);
				refreshSettingsState();
			} else if (agreed) {
				applicationControl.checkAccess(true);
				refreshSettingsState();
			} else {
				handler.sendEmptyMessage(MSG_SWITCH_SHOW_APP_LIST);
			}
		} else if (msg.what == MSG_SWITCH_SHOW_WEB_LIST) {
			SecurityCodeCache.getInstance().unlocked = true;
			trustedNumberFragment.saveToDb = true;

			startActivity(new Intent(getActivity(), ParentalControlWebCategoriesActivity.class));
		} else if (msg.what == MSG_SWITCH_SHOW_APP_EXCLUDE_LIST) {
			SecurityCodeCache.getInstance().unlocked = true;
			trustedNumberFragment.saveToDb = true;

			Intent intent = new Intent(getActivity(), ParentalControlApplicationListActivity.class);
			intent.putExtra("extra_is_set_time_limits_mode", false);
			startActivity(intent);
		} else if (msg.what == MSG_CHANGE_SECURITY_CODE) {
			SecurityCodeCache.getInstance().unlocked = true;
			trustedNumberFragment.saveToDb = true;

			Intent changeSecurityCodeIntent = new Intent(getActivity(), SecurityCodeChangeActivity.class);
			changeSecurityCodeIntent.putExtra("CALLING_ACTIVITY", Feature.PARENTAL_CONTROL.name());
			startActivity(changeSecurityCodeIntent);
		} else if (msg.what == MSG_FOCUS_SECURITY_CODE_ID) {
			// Only unlocks, so that the field can keep focus for typing; see dispatchOrPrompt.
			SecurityCodeCache.getInstance().unlocked = true;
			trustedNumberFragment.saveToDb = true;
		} else if (msg.what == MSG_OPEN_ACCESSIBILITY_SERVICE) {
			// Reached from onDialogResult after the positive button of the accessibility info
			// dialog. Hands FsAccessibility an intent for MainActivity with intent_show_pc set.
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtra("intent_show_pc", true);
			FsAccessibility.startAccessibilitySetup(getActivity(), intent);
		} else if (msg.what == MSG_HAS_ACCESSIBILITY_SERVICE) {
			SecurityCodeCache.getInstance().unlocked = true;
			trustedNumberFragment.saveToDb = true;
			BaseDialog infoDialog = new AccessibilityInfoDialog();
			// The dialog tag must match the one checked in onDialogResult, or the positive result
			// is not acted on.
			infoDialog.resultPending = true;
			infoDialog.show(getChildFragmentManager(), "dialog_he89f,an-safdj");
		} else {
			return super.handleMessage(msg);
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == timeLimitsRow.getId()) {
			dispatchOrPrompt(MSG_SWITCH_SHOW_APP_LIST);
		} else if (view.getId() == webCategoriesItem.getId()) {
			dispatchOrPrompt(MSG_SWITCH_SHOW_WEB_LIST);
		} else if (view.getId() == appListItem.getId()) {
			dispatchOrPrompt(MSG_SWITCH_SHOW_APP_EXCLUDE_LIST);
		} else if (view.getId() == securityCodeItem.getId()) {
			dispatchOrPrompt(MSG_CHANGE_SECURITY_CODE);
		} else if (view.getId() == accessibilityItem.getId()) {
			dispatchOrPrompt(MSG_HAS_ACCESSIBILITY_SERVICE);
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view.getId() == securityCodeEdit.getId() && hasFocus) {
			dispatchOrPrompt(MSG_FOCUS_SECURITY_CODE_ID);
		}
	}

	private void dispatchOrPrompt(final int msg) {
		boolean unlocked = SecurityCodeCache.getInstance().unlocked;
		// Focus is cleared for every action except focusing the field while already unlocked. For
		// example, focusing the field while locked loses focus before the prompt, and while
		// unlocked it keeps focus.
		if (msg != MSG_FOCUS_SECURITY_CODE_ID || !unlocked) {
			// Clear focus from the security code field
			securityCodeEdit.clearFocus();
		}
		if (unlocked) {
			handler.sendEmptyMessage(msg);
		} else {
			// The setup precheck goes to the base class through sendDialogMessage; every other
			// locked action goes through handleSettingsChange.
			if (msg == MSG_PRECHECK_SETUP) {
				super.sendDialogMessage(MSG_PRECHECK_SETUP, true, null);
			} else {
				super.handleSettingsChange(msg);
			}
		}
	}

	@Override
	protected final ClickableSpan createClickableSpan() {
		return new ClickableSpan() {
    		@Override
    		public void onClick(View widget) {
    			UiHelper.openQuickTips(getActivity(), 4, null);
    		}
    	};
	}

	/**
	 * Null until onLoadFinished receives a non-null list; refreshSettingsState shows 0 apps until
	 * then.
	 */
	private Integer appCount;

	// Loader handling counting current applications
	@Override
	public final AsyncTaskLoader onCreateLoader(int id, Bundle args) {
		// Only one loader, id 0, is started, so id and args are not used.
		return new ApplicationListAsyncTaskLoader(getActivity());
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		List localData = (List) data;
		// A null result leaves appCount unchanged. Otherwise the size is stored and a refresh is
		// posted so the app list number updates.
		if (null != localData) {
			appCount = localData.size();
			handler.sendEmptyMessage(MSG_RESTART_AND_REFRESH);
		}
	}

	@Override
	public final void onLoaderReset(Loader loader) {
	}

	// Dialog handling

	@Override
	public final void onDialogResult(String tag, int resultCode, Bundle arguments) {
		// Only the positive button of the accessibility info dialog shown in handleMessage opens
		// accessibility setup; any other tag or button does nothing.
		if ("dialog_he89f,an-safdj".equals(tag) && DialogInterface.BUTTON_POSITIVE == resultCode) {
			handler.sendEmptyMessage(MSG_OPEN_ACCESSIBILITY_SERVICE);
		}
	}
}
