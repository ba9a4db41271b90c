/*
 * Hosts the anti-theft settings screen: a remote anti-theft toggle, a master-password item that
 * opens SecurityCodeChangeActivity, a locking-policy item and an embedded TrustedNumberFragment.
 * In onClick, each click either opens another screen or asks the base class to show a keyed
 * dialog. createDialog builds that dialog, and onDialogClosed acts on the answer according to the
 * dialog's key. These three methods share the confirmationPending flag, which is saved across
 * recreation so the confirmation dialog is re-attached after rotation. While resumed, a local
 * broadcast receiver closes the screen when remote settings report changes, and onResume also
 * closes it if the anti-theft feature is inactive.
 */
package com.telteno.ms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.antitheft.LockFeature;
import com.telteno.common.EditableSettingsDB;
import com.telteno.common.Utility;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

public class AntiTheftSettingsActivity extends BaseFullScreenActivity
implements View.OnClickListener, AppDialog.IDialogListener {
	
	private final String tag = AntiTheftSettingsActivity.class.getSimpleName();
	
	/**
	 * Serves both as the dialog key and as the saved-state key for confirmationPending.
	 */
	private final String confirmationDialogTag = "AT_confirmation_dialog";
	private final String launchFailedDialogTag = "device_settings_launch_failed_dialog";
	
	private FsmsSettingItem remoteAntiTheftItem;
	private FsmsSettingItem masterPasswordItem;

	/**
	 * True from the moment createDialog builds the confirmation dialog until onDialogClosed
	 * handles it; onClick checks it so that unchecking the toggle a second time does not show
	 * another dialog.
	 */
	private boolean confirmationPending = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_antitheft);
		
		TrustedNumberFragment fragment = (TrustedNumberFragment) getSupportFragmentManager().findFragmentById(R.id.settings_trusted_numbers);
		// Lets the trusted-number fragment write to the database; onDialogClosed sets it back to
		// false right before anti-theft is turned off.
		fragment.saveToDb = true;
		
		remoteAntiTheftItem = (FsmsSettingItem) findViewById(R.id.settings_remote_antitheft);
		remoteAntiTheftItem.setOnClickListener(this);
		
		masterPasswordItem = (FsmsSettingItem) findViewById(R.id.settings_master_password);
		masterPasswordItem.setOnClickListener(this);
		
		findViewById(R.id.settings_device_locking_policy).setOnClickListener(this);
		
		// check if dialog(s) were showing to preserve them across rotations
		if (savedInstanceState != null) {
			
			// Restores the flag written in onSaveInstanceState; when it is true, the dialog is
			// re-bound through AppDialog.setDialogSettingsActivity with this activity as its
			// listener.
			confirmationPending = savedInstanceState.getBoolean(confirmationDialogTag);
			
			if (confirmationPending) AppDialog.setDialogSettingsActivity(confirmationDialogTag, this, this);
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// refreshSettings runs before the feature check, so even an inactive feature updates the
		// items before finish() closes the screen.
		refreshSettings();
		
		// check if AT is enabled otherwise unconditional exit
		if (Feature.ANTI_THEFT.isActive(this) == false) {
			
			finish();
			return;
		}
		
		// handle remote settings
		MobileSecurityApplication app = MobileSecurityApplication.getInstance();
		// Registered here and unregistered in onPause, so the receiver only acts while this screen
		// is in the foreground.
		IntentFilter filter = new IntentFilter("rss.bc_remote_settings_handled");
		LocalBroadcastManager.getInstance(app).registerReceiver(settingsReceiver, filter);
	}
	
	@Override
	public void onPause() {
		
		MobileSecurityApplication app = MobileSecurityApplication.getInstance();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(settingsReceiver);
		
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		
		outState.putBoolean(confirmationDialogTag, confirmationPending);
	}
	
	/**
	 * Syncs the items with stored state: the toggle's checked state follows whether the feature is
	 * active, and each item's editable state follows its settings entry. It is also called when
	 * the confirmation dialog is dismissed without confirming, which undoes the uncheck that
	 * onClick made beforehand.
	 */
	private void refreshSettings() {

		remoteAntiTheftItem.setChecked(Feature.ANTI_THEFT.isActive(this));
		
		AntiTheftSettings settings = AntiTheft.getInstance().getSettings();
		remoteAntiTheftItem.setEditable(settings.readSetting(AntiTheftSettings.Key.ENABLE_REMOTE_ANTITHEFT));

		masterPasswordItem.setEditable(ApplicationSettings.getInstance()
				.readSetting((EditableSettingsDB.EditableDBKey) ApplicationSettings.Key.SHARED_MASTER_PASSWORD));
	}
	
	/**
	 * Closes the screen only when the broadcast reports changes; a missing extra counts as no
	 * change.
	 */
	private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent == null) return;
			
			if (intent.getAction().equals("rss.bc_remote_settings_handled")) {
				
				boolean changesHappened = intent.getBooleanExtra("rss.bc_extra_changes_happened", false);
				
				if (changesHappened) {
					
					finish();
				}
			}
		}
	};
	
	@Override
	public final void onDialogClosed(int whichButton, String preference) {
		
		super.onDialogClosed(whichButton, preference);
		
		// Clearing confirmationPending first, whatever button was pressed, lets the next uncheck
		// show the confirmation again.
		if (preference.equals(confirmationDialogTag)) {
			
			confirmationPending = false;
			
			// 2: positive button
			if (whichButton == 2) {
				
				// The fragment is looked up again and null-checked because the instance found in
				// onCreate is not kept in a field.
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settings_trusted_numbers);
				
				if (fragment != null) {

					((TrustedNumberFragment)fragment).saveToDb = false;
				}
				
				RuntimeEngine.getInstance().postFeatureChange(Feature.ANTI_THEFT.ordinal(), false);
				finish();
				
			} else {
				
				refreshSettings();
			}
			
		} else if (preference.equals(launchFailedDialogTag)) {
			
			// For the launch-failure dialog, only button 2 acts, by starting the home activity;
			// any other button just closes the dialog.
			if(whichButton == 2) {
				
				Utility.startHomeActivity(this);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
						
		if (UiHelper.showDisabledToast(this, v)) {
			
			// toggle is disabled so show dialog toast and don't do anything else 
			return;
		}		
		
		int id = v.getId();
		
		if (id == R.id.settings_master_password) {
				
			Intent i = new Intent(this, SecurityCodeChangeActivity.class);			
			i.putExtra("CALLING_ACTIVITY", String.format("%s:%s", Feature.ANTI_THEFT.name(), "settings"));
	        startActivity(i);
	        
		} else if (id == R.id.settings_device_locking_policy) {
			
			// A false result from openLockSettings brings up the launch-failure dialog instead of
			// the device screen.
			if (LockFeature.openLockSettings(this) == false) {

				super.showDialog(launchFailedDialogTag, false);
			}
			
		} else if (id == R.id.settings_remote_antitheft) {
			
        	// toggle beforehand so that show-dialog action can be conditional
        	remoteAntiTheftItem.setChecked(!remoteAntiTheftItem.isChecked());
        	
        	// deactivate only if dialog was not shown already earlier in this session
        	if ((!remoteAntiTheftItem.isChecked() && !confirmationPending)) {
        		
				// Example: clicking a checked toggle unchecks it and, with no dialog pending,
				// shows the confirmation; clicking the now unchecked toggle again re-checks it
				// without a dialog. The stored feature only changes when the user confirms in
				// onDialogClosed.
				super.showDialog(confirmationDialogTag, false);
			}        		
		}
	}

	/**
	 * Called by the base class with a key that was passed to showDialog; it returns the key from
	 * AppDialog, or null for an unknown key.
	 */
	@Override
	protected final String createDialog(String key) {
		
		String retKey = null;
		
		if (confirmationDialogTag.equals(key)) {
			
			confirmationPending = true;
			
			Bundle bundle = new Bundle();
			// The warning text resource is handed to the dialog as param1.
			bundle.putInt("param1", R.string.order_antitheft_password_disable_warning);
			
			retKey = AppDialog.showCategory3Dialog(200, bundle, confirmationDialogTag, this, this);
		
		} else if (launchFailedDialogTag.equals(key)) {
			
			retKey = AppDialog.showCategory2Dialog(113, null, launchFailedDialogTag, this, this);
		}
		
		return retKey;
	}
}
