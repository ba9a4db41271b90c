/*
 * Runs one update session from start to end, and ends it through finishWithResult or a plain
 * finish. Intent extras pick one of three entry paths: an MSISDN registration prompt, a
 * confirmation for a changed subscription key, or an update check. On each resume, resumeUpdate
 * checks first for a downloaded package waiting to install. It then tries to take the updater
 * client's token; if it gets it, it registers as listener and requests a check, and if not it
 * joins the running session through the status code that addListener returns. Updater callbacks
 * and dialog closes move the session forward and store the offered software details in fields.
 * onPause gives back the token and listener, and the next onResume asks for them again.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.telteno.common.BuildConfiguration;
import com.telteno.common.NotificationHandler;
import com.telteno.common.SoftwareUpdatePackageUtility;
import com.telteno.core.ActivationSmsHandler;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.OnSimStateChangedReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.remote.RemoteSettingsService;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.updater.UpdaterManagerClient;
import com.telteno.updater.IUpdateManagerListener;
import com.telteno.updater.OperatorSmsRegistrationSender;
import com.telteno.updater.SmsRegistrationSender;
import com.telteno.updater.UpdateInfoParameters;
import com.telteno.updater.UpdateProgressInfo;

import java.util.Arrays;
import java.util.HashSet;

public class UpdateHelperActivity extends BaseFullScreenActivity implements AppDialog.IDialogListener,
		IUpdateManagerListener {
	/**
	 * While one of these dialogs is current, resumeUpdate returns early, so returning to the
	 * activity does not start a second check on top of an open prompt or result dialog.
	 */
	private final HashSet suppressedDialogKeys = new HashSet<>(Arrays.asList("updatehelper.confirm_sw_install",
			"updatehelper.confirm_sw_dl", "updatehelper.subs_removed",
			"updatehelper.confirm_msisdn_registration",
			"updatehelper.confirm_subscription_key_change", "updatehelper.update_failed"));

	/**
	 * Bundle keys used by onSaveInstanceState and onCreate to keep the offered software details,
	 * the starting dialog and the activation type across recreation. The other fields are read
	 * again from the intent instead.
	 */
	private final String keyNewSwVersion;

	private final String keyNewSwSize;

	private final String keyNewSwForced;

	private final String keyStartingDialog;

    private final String keyBundleActivationType;

	/**
	 * Offered software details, set in onUpdateInfoReceived and reset in finishWithResult.
	 * onUpdateFailed only offers a download when the size is above zero and the version is not
	 * empty.
	 */
	private String newSwVersion;

	private int newSwSize;

	private boolean newSwForced;

	/**
	 * Key passed to requestUpdate. A value of exactly 28 characters is sent with the second
	 * argument true; other lengths were first passed through UiHelper.formatSubscriptionNumber.
	 */
	private String subscriptionKey;

	/**
	 * New key from the intent that waits for confirmation. When it is not null, finishWithResult
	 * may post the pending-change notification, and onUpdateFinished clears subscriptionKey.
	 */
	private String subscriptionKeyChange;

	/**
	 * First argument to showCategory1Dialog for the started dialog. It is set to 3 after a key
	 * change is accepted.
	 */
	private int startingDialog;

	/**
	 * When true, the check request is skipped, onUpdateFinished(1) is called at once, and received
	 * update info ends the session with -1 (Activity.RESULT_OK).
	 */
	private boolean updateInfoCheck;

	/**
	 * -11 is the default value. finishWithResult, onUpdateFailed, onUpdateInfoReceived and
	 * onCreate each handle 11 and 12 differently from it.
	 */
	private int activationType;

	private boolean displayErrorIfUpdateFailed;

	private boolean subscriptionKeyChangeFromApp;

	private int failureCode;

	public UpdateHelperActivity() {
		keyNewSwVersion = "updatehelper.new_sw_version";
		keyNewSwSize = "updatehelper.new_sw_size";
		keyNewSwForced = "updatehelper.new_sw_forced";
		keyStartingDialog = "updatehelper.starting_dialog";
        keyBundleActivationType = "updatehelper.bundle_activation_type";

		// Uses the same -11 default as the intent lookups, so an activity started without the
		// extra acts like a fresh instance.
		activationType = -11;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored values come first. The intent branches below may then replace activationType,
		// and they replace startingDialog only when the code extra is not zero.
		if (savedInstanceState != null) {
			newSwVersion = savedInstanceState.getString(keyNewSwVersion);
			newSwSize = savedInstanceState.getInt(keyNewSwSize);
			newSwForced = savedInstanceState.getBoolean(keyNewSwForced);
			startingDialog = savedInstanceState.getInt(keyStartingDialog);
			activationType = savedInstanceState.getInt(keyBundleActivationType);
		}
		// The three entry paths are checked in this order, so the registration extra takes
		// priority over a key change.
		if (getIntent().getBooleanExtra("updatehelper.confirm_msisdn_registration", false)) {
			handleMsisdnRegistration();
		} else if (getIntent().getStringExtra("updatehelper.subscription_key_change") != null) {
			subscriptionKeyChange = getIntent()
					.getStringExtra("updatehelper.subscription_key_change");
			activationType = getIntent().getIntExtra("updatehelper.activation_type", -11);
			displayErrorIfUpdateFailed = getIntent().getBooleanExtra(
					"updatehelper.display_error_if_update_failed", false);
			subscriptionKeyChangeFromApp = !getIntent().getBooleanExtra(
					"updatehelper.subscription_key_change_through_intent", false);
			// No updater request starts here. This key is in suppressedDialogKeys, so resumeUpdate
			// returns early while this dialog is current, and the session only starts once the
			// change is accepted in onDialogClosed.
			super.showDialog("updatehelper.confirm_subscription_key_change", false);
		} else {
			int dialogCode = getIntent().getIntExtra("updatehelper.starting_dialog_code", 0);
			if (dialogCode != 0) {
				startingDialog = dialogCode;
			}
			String subKey = getIntent().getStringExtra("updatehelper.subscription_key");
			if (subKey != null) {
				// A key of exactly 28 characters is kept as given. Any shorter or longer non-empty
				// key is formatted first. An empty key leaves subscriptionKey null, so
				// requestUpdate gets null.
				if (subKey.length() == 28) {
					subscriptionKey = subKey;
				} else if (subKey.length() > 0) {
					// Format the subscription key
					subscriptionKey = UiHelper.formatSubscriptionNumber(subKey);
				}
			}
			activationType = getIntent().getIntExtra("updatehelper.activation_type", -11);
			updateInfoCheck = getIntent().getBooleanExtra("updatehelper.update_info_check", false);
		}
		// Activation type 11 forces a window that is not full screen, even though the base class
		// is a full-screen activity.
		if (activationType == 11) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(keyNewSwVersion, newSwVersion);
		outState.putInt(keyNewSwSize, newSwSize);
		outState.putBoolean(keyNewSwForced, newSwForced);
		outState.putInt(keyStartingDialog, startingDialog);
		outState.putInt(keyBundleActivationType, activationType);
	}

	@Override
    public void onPause() {
		// The token is released before the listener is removed, so a paused activity holds
		// neither. onResume takes both again through resumeUpdate.
		UpdaterManagerClient.getInstance().releaseToken(UpdateHelperActivity.class);
		UpdaterManagerClient.getInstance().removeListener(this);
		super.onPause();
	}

	@Override
    public void onResume() {
		super.onResume();
		resumeUpdate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (currentDialog != null
				&& (currentDialog.equals("updatehelper.confirm_subscription_key_change") || currentDialog
						.equals("updatehelper.confirm_msisdn_registration"))) {
			AppDialog.dismissDialog(currentDialog, this);
		}
	}

	/**
	 * The order matters. A waiting package wins over everything else, and a shown prompt blocks a
	 * new check. Without the token, the activity can only attach to whatever the updater is
	 * already doing.
	 */
	private void resumeUpdate() {
		// check first, if there is an update package waiting to be installed
		if (handleSoftwareUpdatePackage()) {
			// Result 11 is used whenever an installer was launched or an install is already in
			// progress.
			finishWithResult(11);
			return;
		}
		// don't ask again if showing a dialog already
		if (suppressedDialogKeys.contains(currentDialog)) {
			return;
		}
		// Acquire token to allow request sending
		if (UpdaterManagerClient.getInstance().acquireToken(UpdateHelperActivity.class)) {
			UpdaterManagerClient.getInstance().addListener(this);
			super.showDialog("updatehelper.update_started", false);
			if (updateInfoCheck) {
				// In an info-only check, the check request is skipped and the code goes straight
				// to the update request path.
				onUpdateFinished(1);
				return;
			}
			UpdaterManagerClient.getInstance().requestCheck();
			return;
		}
		handleUpdaterStatus();
	}

	private void handleUpdaterStatus() {
		// Check received status from Updater Manager
		final int rc = UpdaterManagerClient.getInstance().addListener(this);
		switch (rc) {
		case 61:
			super.showDialog("updatehelper.update_started", false);
			if (updateInfoCheck) {
				onUpdateFinished(1);
			} else {
				UpdaterManagerClient.getInstance().requestCheck();
			}
			break;
		case 62:
		case 63:
		case 64:
		case 68:
			super.showDialog("updatehelper.update_started", false);
			break;
		case 65:
			// The info from the earlier check is rebuilt from stored settings and replayed through
			// onUpdateInfoReceived as if it had just arrived.
			FsmsUpdateInformation settings = FsmsUpdateInformation
					.getInstance(UpdateHelperActivity.this);
			UpdateInfoParameters info = new UpdateInfoParameters(settings.getSoftwareVersion(),
					settings.getSoftwareSize(), settings.isSoftwareUpdateForced());
			onUpdateInfoReceived(1, info);
			break;
		case 69:
			UpdaterManagerClient.getInstance().requestStop();
			break;
		case 70:
			super.showDialog("updatehelper.downloading_sw", false);
			break;
		case 71:
			SoftwareUpdatePackageUtility.launchInstaller(UpdateHelperActivity.this,
					SoftwareUpdatePackageUtility.getUpdatePackagePath());
			finishWithResult(11);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the software details and releases the listener and token before choosing a follow-up.
	 * The steps after the if-chain still run even when finish() was called.
	 */
	private void finishWithResult(int resultCode) {
		newSwVersion = null;
		newSwSize = 0;
		newSwForced = false;
		dismissDialog();
		UpdaterManagerClient.getInstance().removeListener(this);
		UpdaterManagerClient.getInstance().releaseToken(UpdateHelperActivity.class);
		setResult(resultCode);
		// If subscription was removed, show special dialog
		if ((resultCode == -20 || resultCode == -22)
				&& activationType == -11) {
			// Reset engine
			RuntimeEngine.getInstance().resetEngine(MobileSecurityApplication.getInstance());
			super.showDialog("updatehelper.subs_removed", false);
		} else if (activationType == 12
				&& displayErrorIfUpdateFailed) {
			// Activity.RESULT_OK is -1, so the -1 results from onUpdateInfoReceived and
			// onUpdateFailed count as success in this check and the ones below.
			if (resultCode == Activity.RESULT_OK) {
				UiHelper.showSubscriptionToast(this, R.string.alert_susbcription_changed);
				handleMsisdnRegistration();
			} else {
				// Results -20 and -19 do not re-post the pending key-change notification. The
				// failure dialog is still shown for them.
				if (subscriptionKeyChange != null && resultCode != -20
						&& resultCode != -19) {
					// Show the notification about the pending key change
					NotificationHandler notHandler = new NotificationHandler(MobileSecurityApplication.getInstance());
					notHandler.show(-40, new Object[] {subscriptionKeyChange, subscriptionKeyChangeFromApp});
				}
				failureCode = resultCode;
				super.showDialog("updatehelper.update_failed", false);
			}
		} else if (!updateInfoCheck) {
			handleMsisdnRegistration();
		} else {
			finish();
		}
		// Deliver the registration sms now.
		if (activationType == 11
				&& BuildConfiguration.getInstance().resources
						.getBoolean(com.telteno.ms.engine.R.bool.is_promoted_device)
				&& resultCode == Activity.RESULT_OK) {
			OperatorSmsRegistrationSender.register(this);
		}
		if (activationType == 12
				&& resultCode == Activity.RESULT_OK) {
			TrackingHelper.getInstance().track(17);
		}

	}

	/**
	 * Check, if handset information has to be sent to registration server.
	 */
	private void handleMsisdnRegistration() {
		// Without a loaded SIM, the activity finishes without registering. Registration type 0
		// finishes, type 1 asks first, type 2 sends the SMS at once, and any other value leaves
		// the activity open.
		if (OnSimStateChangedReceiver.isSimLoaded(this)) {
			switch (ApplicationSettings.getInstance().getRegistrationType()) {
			case 0:
				finish();
				break;
			case 1:
				super.showDialog("updatehelper.confirm_msisdn_registration", false);
				break;
			case 2:
				SmsRegistrationSender.register(this);
				finish();
				break;
			default:
				break;
			}
		} else {
			finish();
		}
	}

	/**
	 * Returns true when the caller should finish with 11: an install is already in progress, or a
	 * forced update's installer was just launched. It returns false when no newer package exists,
	 * or after showing the install prompt, which then drives the session.
	 */
	private boolean handleSoftwareUpdatePackage() {
		if (SoftwareUpdatePackageUtility.isInstallInProgress()) {
			return true;
		}
		if (!SoftwareUpdatePackageUtility.isNewerPackageAvailable(this)) {
			return false;
		}
		FsmsUpdateInformation settings = FsmsUpdateInformation.getInstance(this);
		if (settings.isSoftwareUpdateForced()) {
			SoftwareUpdatePackageUtility.launchInstaller(this,
					SoftwareUpdatePackageUtility.getUpdatePackagePath());
			return true;
		} else {
			super.showDialog("updatehelper.confirm_sw_install", false);
			return false;
		}

	}

	@Override
	protected final String createDialog(String key) {
		if ("updatehelper.update_started".equals(key)) {
			return AppDialog.showCategory1Dialog(startingDialog, "updatehelper.update_started",
					this, this);
		} else if ("updatehelper.downloading_sw".equals(key)) {
			Bundle args = new Bundle();
			// The size is divided by 1024 using integer division, so 2,500,000 is shown as 2441.
			args.putInt("param1", newSwSize / 1024);
			return AppDialog.showCategory6Dialog(args, "updatehelper.downloading_sw", this, this);
		} else if ("updatehelper.confirm_sw_install".equals(key)) {
			return AppDialog.showCategory3Dialog(203, null,
					"updatehelper.confirm_sw_install", this, this);
		} else if ("updatehelper.confirm_subscription_key_change".equals(key)) {
			return AppDialog.showCategory3Dialog(209, null,
					"updatehelper.confirm_subscription_key_change", this, this);
		}
		else if ("updatehelper.confirm_sw_dl".equals(key)) {
			Bundle args = new Bundle();
			args.putString("param1", newSwVersion);
			args.putInt("param2", newSwSize / 1024);
			return AppDialog.showCategory3Dialog(202, args,
					"updatehelper.confirm_sw_dl", this, this);
		} else if ("updatehelper.subs_removed".equals(key)) {
			// Always built with code -20, even when -22 led finishWithResult to show this dialog.
			return UiHelper.showUpdaterResultDialogDefault(
					-20, this, this,
					"updatehelper.subs_removed");
		} else if ("updatehelper.update_failed".equals(key)) {
			return UiHelper.showUpdaterResultDialogDefault(failureCode, this, this,
					"updatehelper.update_failed");
		} else if ("updatehelper.confirm_msisdn_registration".equals(key)) {
			return AppDialog.showCategory3Dialog(207,
					null, "updatehelper.confirm_msisdn_registration", this, this);
		}
		// Keys without a mapping create no dialog.
		return null;
	}

	@Override
	public final void onDialogClosed(int dialogId, String tag) {
		super.onDialogClosed(dialogId, tag);
		if ("updatehelper.confirm_sw_dl".equals(tag)) {
			// Button id 2 is the accept path in each dialog here. Any other id counts as a
			// decline.
			if (dialogId == 2) {
				// Continue starting download operation
				if (UpdaterManagerClient.getInstance().acquireToken(UpdateHelperActivity.class)) {
					super.showDialog("updatehelper.downloading_sw", false);
					// Resume update check, which should start downloading
					UpdaterManagerClient.getInstance().requestResume();
				} else {
					// Can't obtain token to request new update immediately.
					// Finish this Activity.
					finishWithResult(10);
				}
			} else {
				// Download declined
				finishWithResult(12);
			}
		}
		else if ("updatehelper.confirm_sw_install".equals(tag)) {
			if (dialogId == 2) {
				// Launch the installer UI
				SoftwareUpdatePackageUtility.launchInstaller(UpdateHelperActivity.this,
						SoftwareUpdatePackageUtility.getUpdatePackagePath());
				finishWithResult(11);
			} else {
				// Declining the install deletes the downloaded package. Without that, the next
				// resume would offer the same package again through handleSoftwareUpdatePackage.
				SoftwareUpdatePackageUtility.deleteUpdatePackage();
				finishWithResult(13);
			}
		}
		else if ("updatehelper.confirm_subscription_key_change".equals(tag)) {
			boolean subscriptionFromApp = subscriptionKeyChangeFromApp;
			// The pending-change notification is removed on accept. It is also removed on dialog
			// id 3 when the change came from the app rather than through an intent.
			if (dialogId == 2 || (dialogId == 3 && subscriptionFromApp)) {
				// Cancel the notification about the pending key change
				NotificationHandler notHandler = new NotificationHandler(MobileSecurityApplication.getInstance());
				notHandler.notificationManager.cancel(-40);
			}
			if (dialogId == 2 && subscriptionKeyChange != null) {
				// Update key and start updater
				ApplicationSettings settings = ApplicationSettings.getInstance();
				settings.setSubscriptionKey(subscriptionKeyChange);
				subscriptionKey = subscriptionKeyChange;
				if (subscriptionFromApp) {
					ActivationSmsHandler.deleteActivationSms(MobileSecurityApplication.getInstance());
				}
				// Stores the new key, then restarts the session through resumeUpdate with starting
				// dialog code 3, the same code UpdatesView uses for a manual check.
				startingDialog = 3;
				resumeUpdate();
			} else {
				finish();
			}
		}
		else if ("updatehelper.subs_removed".equals(tag)) {
			Intent intent = new Intent(MobileSecurityApplication.getInstance(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else if ("updatehelper.update_failed".equals(tag)) {
			finish();
		}
		else if ("updatehelper.confirm_msisdn_registration".equals(tag)) {
			// Ids 2 and 3 both remove notification -16. Only 2 sends the registration, and every
			// other id clears the stored registration.
			if (dialogId == 2 || dialogId == 3) {
				NotificationHandler notHandler = new NotificationHandler(MobileSecurityApplication.getInstance());
				notHandler.notificationManager.cancel(-16);
			}
			ApplicationSettings settings = ApplicationSettings.getInstance();
			if (dialogId == 2) {
				SmsRegistrationSender.register(this);
			} else {
				settings.clearRegistration();
			}
			finish();
		}
	}

	@Override
	public final void onUpdateProgress(UpdateProgressInfo info) {
		AppDialog.updateProgress(info);
	}

	@Override
	public final void onUpdateFinished(int result) {
		// Result 1 moves on to the update request. Any other result ends the session with that
		// code.
		if (result == 1) {
			if (subscriptionKey == null || subscriptionKey.length() == 0) {
				UpdaterManagerClient.getInstance().requestUpdate(null, false);
			} else {
				UpdaterManagerClient.getInstance().requestUpdate(subscriptionKey,
						subscriptionKey.length() == 28);
				if (subscriptionKeyChange != null) {
					// Clear the key once the changed key has been requested
					subscriptionKey = null;
				}
			}
		} else {
			finishWithResult(result);
		}
	}

	/**
	 * Stores the offered version, size and mandatory flag for onUpdateFailed and the dialogs. If
	 * the token cannot be taken, the method does nothing further and waits for later callbacks.
	 */
	@Override
	public final void onUpdateInfoReceived(int result, UpdateInfoParameters info) {
		if (result == 1) {
			newSwVersion = info.version;
			newSwSize = info.size;
			newSwForced = info.mandatory;

			// Acquire token to allow request sending
			if (UpdaterManagerClient.getInstance().acquireToken(UpdateHelperActivity.class)) {
				if (updateInfoCheck) {
					finishWithResult(-1);
				} else {
					// Unless activation type is 11, the remote settings service starts with its
					// notification extra before the check is stopped.
					if (activationType != 11) {
						Intent i = new Intent(this, RemoteSettingsService.class);
						i.putExtra("rss.extra.show_notification", true);
						startService(i);
					}
					UpdaterManagerClient.getInstance().requestStop();
				}
			}
		} else {
			finishWithResult(result);
		}
	}

	@Override
	public final void onUpdateFailed(int result) {
		// Result 1 is the path that may offer software. Any other result ends the session with
		// that code.
		if (result == 1) {
			// A build with extensive updates disabled, or any activation type other than -11, ends
			// with -1 (Activity.RESULT_OK) without offering a download.
			if ((BuildConfiguration.getInstance().resources
						.getBoolean(com.telteno.ms.engine.R.bool.is_extensive_update_disabled))
					|| (activationType != -11)) {
				finishWithResult(-1);
				return;
			}
			// Acquire token to allow request sending
			if (UpdaterManagerClient.getInstance().acquireToken(UpdateHelperActivity.class)) {
				if ((newSwSize <= 0) || (newSwVersion == null)
						|| (newSwVersion.length() == 0)) {
					// No new software available, so we can finish now
					finishWithResult(-1);
					return;
				}
				// A mandatory update starts downloading without a prompt. An optional one waits
				// for confirm_sw_dl to close.
				if (newSwForced) {
					// Continue starting download operation
					super.showDialog("updatehelper.downloading_sw", false);

					// Resume update check, which should start downloading
					UpdaterManagerClient.getInstance().requestResume();
				} else {
					// Confirm download
					super.showDialog("updatehelper.confirm_sw_dl", false);
				}
			}
		} else {
			finishWithResult(result);
		}
	}

	@Override
	public final void onUpdateStarted(int result) {
		// Result 1 launches the installer on the downloaded package and ends with 11, the same as
		// the install-confirm path.
		if (result == 1) {
			// Launch the installer UI
			SoftwareUpdatePackageUtility.launchInstaller(UpdateHelperActivity.this,
					SoftwareUpdatePackageUtility.getUpdatePackagePath());
			finishWithResult(11);
		} else {
			finishWithResult(result);
		}
	}
}
