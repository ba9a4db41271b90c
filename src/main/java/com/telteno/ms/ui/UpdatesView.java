/*
 * Shows the update settings screen: the last check date, the automatic update type and a tracking
 * switch, plus a button that starts UpdateHelperActivity with request code 87. A result from that
 * activity is stored in lastUpdateResult and posted to a Handler. Either the queued message or the
 * next refreshDisplayedValues call handles it, and handleUpdateResult then resets the field to
 * 142. Settings changes for the last update date and tracking are also posted as refresh messages.
 * onShow registers for settings changes and onHide unregisters, while onDestroyView drops any
 * queued messages.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.common.DateUtils;
import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettingsNotifier;
import com.telteno.ms.tracking.TrackingHelper;

import java.text.DateFormat;
import java.util.Date;

public class UpdatesView extends AMoreSubView implements
		View.OnClickListener,
		AppDialog.IDialogListener,
		Handler.Callback,
		ApplicationSettingsNotifier.OnSettingsChangedListener {
	private final String fragmentTag = "UpdatesFragment";

	private final String keyUpdateError = "updates.update_error";

	private final String keyNetworkSelection = "updates.network_selection";

	private final String keyUpdateResult = "updates.update_result";

	private final String keyUpdateErrorResult = "updates.update_error_result";

	private final int messageResultWhat = 1;

	private final int messageRefreshWhat = 2;

	private TextView automaticUpdateText;

	private TextView lastUpdateText;

	private FsmsSettingItem trackingSwitch;

	/**
	 * 142 means no result is waiting to be handled. It is saved in onSaveState, so a result that
	 * arrived before recreation is still shown afterwards.
	 */
	private int lastUpdateResult = 142;

	/**
	 * Result code shown by the updater result dialog, kept so the dialog can be rebuilt.
	 */
	private int updateErrorResult = 142;

	/**
	 * Created in inflateView on the calling thread's looper. Both result handling and refreshes
	 * run through it, on that thread.
	 */
	private Handler handler;

	private boolean showUpdateOnStart;

	UpdatesView(FragmentActivity activity, boolean showUpdateOnStart) {
		super(activity);
		this.showUpdateOnStart = showUpdateOnStart;
	}

	@Override
	protected final int inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		int resId = R.layout.fsms_pref_case2;
		View view = inflater.inflate(resId, container, true);

		view.findViewById(R.id.pref_check_updates).setOnClickListener(this);
		view.findViewById(R.id.pref_network_selection).setOnClickListener(this);
		automaticUpdateText = ((TextView) view.findViewById(R.id.txt_network_selection));
		lastUpdateText = ((TextView) view.findViewById(R.id.txt_check_description));
		trackingSwitch = (FsmsSettingItem) view.findViewById(R.id.pref_tracking);
		// Hide the tracking option without the anti-virus feature
		if (Feature.ANTI_VIRUS.isEnabled((Context) activity)) {
			trackingSwitch.setChecked(ApplicationSettings.getInstance().getBooleanSetting(
					ApplicationSettings.Key.TRACKING_ALLOWED));
			trackingSwitch.setOnClickListener(this);
		} else {
			view.findViewById(R.id.lbl_tracking).setVisibility(View.GONE);
			trackingSwitch.setVisibility(View.GONE);
		}

		if (savedState != null) {
			// Without the key, getInt returns 0. refreshDisplayedValues then passes 0 to
			// handleUpdateResult, which ignores it and resets the field to 142.
			int code = savedState.getInt(keyUpdateResult);
			lastUpdateResult = code;
			updateErrorResult = savedState.getInt(keyUpdateErrorResult, 142);
		}
		handler = new Handler(this);
		return R.layout.view_updates;
	}

	@Override
	protected final void onShow() {
		ApplicationSettingsNotifier.getInstance().register(this);
		refreshDisplayedValues();
		// Cleared before starting, so the automatic check runs only once per view, even when
		// onShow is called again.
		if (showUpdateOnStart) {
			showUpdateOnStart = false;
			Intent intent = new Intent(activity, UpdateHelperActivity.class);
			intent.putExtra("updatehelper.starting_dialog_code", 3);
			startForResult(intent, 87);
		}
	}

	@Override
	protected final void onSaveState(Bundle outState) {
		outState.putInt(keyUpdateResult, lastUpdateResult);
		outState.putInt(keyUpdateErrorResult, updateErrorResult);
	}

	@Override
	protected final void onHide() {
		ApplicationSettingsNotifier.getInstance().unregister(this);
	}

	@Override
	protected final void onDestroyView() {
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected final void onResult(int requestCode, int resultCode) {
		if (requestCode == 87) {
			lastUpdateResult = resultCode;
			// The result is queued rather than handled here, so a refresh that runs first can
			// consume it and remove this message.
			Message dialogMessage = handler
					.obtainMessage(messageResultWhat, requestCode, resultCode);
			handler.sendMessage(dialogMessage);
		}
	}

	@Override
	protected final String resolveDialog(String key) {
		if (keyNetworkSelection.equals(key)) {
			return AppDialog.showCategory4Dialog(301, null,
					keyNetworkSelection, activity, this);
		} else if (keyUpdateError.equals(key)) {
			// Rebuilt from updateErrorResult, so the same error appears again when the dialog is
			// recreated.
			return UiHelper.showUpdaterResultDialogDefault(updateErrorResult, this, activity,
					keyUpdateError);

		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pref_check_updates) {
			Intent intent = new Intent(activity, UpdateHelperActivity.class);
			intent.putExtra("updatehelper.starting_dialog_code", 3);
			startForResult(intent, 87);
		} else if (v.getId() == R.id.pref_network_selection) {
			super.showDialog(keyNetworkSelection, false);
		} else if (v.getId() == R.id.pref_tracking) {
			// Stores the opposite of the switch's current state. The switch itself is updated by
			// the refresh that the TRACKING_ALLOWED change triggers through onSettingChanged.
			ApplicationSettings.getInstance().setBooleanSetting(ApplicationSettings.Key.TRACKING_ALLOWED,
					!trackingSwitch.isChecked());
		}
	}

	private void refreshDisplayedValues() {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		Date lastUpdate = settings.getLastUpdateDate();
		// Replaces the first %s in the label with either the never text or the date in the default
		// locale's date format.
		if (DateUtils.isUnset(lastUpdate)) {
			lastUpdateText.setText(activity.getString(R.string.preferences_s_last_check)
					.replaceFirst("%s", activity.getString(R.string.preferences_s_never)));
		} else {
			DateFormat dateFormat = DateFormat.getDateInstance();
			lastUpdateText.setText(activity.getString(R.string.preferences_s_last_check)
					.replaceFirst("%s", dateFormat.format(lastUpdate)));
		}
		ApplicationSettings.AutomaticUpdateType autoUpdate = settings.getAutomaticUpdateType();
		String[] entries = activity.getResources().getStringArray(
				R.array.preference_auto_update_entries);
		// The entries array is indexed by the enum's ordinal, so it must list entries in the same
		// order as AutomaticUpdateType.
		automaticUpdateText.setText(entries[autoUpdate.ordinal()]);
		trackingSwitch.setChecked(ApplicationSettings.getInstance().getBooleanSetting(
				ApplicationSettings.Key.TRACKING_ALLOWED));
		// Handles a waiting result directly and removes the queued result message first, so the
		// same result is not shown twice.
		if (lastUpdateResult != 142) {
			handler.removeMessages(messageResultWhat);
			handleUpdateResult(lastUpdateResult);
		}
	}

	@Override
	public final void onDialogClosed(int dialogId, String tag) {
		currentDialog = null;
	}

	@Override
	public final void onDialogInput(int entryId, String tag) {
		if (keyNetworkSelection.equals(tag)) {
			// The chosen entry index is used both as the enum ordinal and as the array index, the
			// same mapping refreshDisplayedValues uses.
			ApplicationSettings.AutomaticUpdateType newValue = ApplicationSettings.AutomaticUpdateType.values()[entryId];
			ApplicationSettings settings = ApplicationSettings.getInstance();
			settings.setAutomaticUpdateType(newValue);
			String[] entries = activity.getResources().getStringArray(
					R.array.preference_auto_update_entries);
			automaticUpdateText.setText(entries[entryId]);
			dismissDialog();
		}
	}

	private void handleUpdateResult(int result) {
		// Example: -20 falls to the default branch, so the error dialog shows -20 and tracking
		// records a failed manual update. Results -1 and 1 show the update-started toast, and 0,
		// 11, 12 and 13 show nothing.
		switch (result) {
		case Activity.RESULT_OK:
		case 1:
			UiHelper.showSubscriptionToast(getActivity(), R.string.alert_new_update_started);
			TrackingHelper.getInstance().track(6, "manual", true);
			break;
		case 0:
			// fall through
		case 11:
			// fall through
		case 12:
			// fall through
		case 13:
			break;
		case 10:
			Toast.makeText(activity, R.string.txt_toast_too_frequent_update, Toast.LENGTH_LONG)
					.show();
			break;
		default:
			updateErrorResult = result;
			super.showDialog(keyUpdateError, false);
			TrackingHelper.getInstance().track(6, "manual", false);
			break;
		}
		// Reset in every branch, so each result is handled only once.
		lastUpdateResult = 142;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case messageResultWhat:
			int requestCode = msg.arg1;
			int resultCode = msg.arg2;
			handleUpdateResult(resultCode);
			return true;
		case messageRefreshWhat:
			refreshDisplayedValues();
			return true;
		default:
			return false;
		}
	}

	@Override
	public final void onSettingChanged(ApplicationSettings.Key key) {
		if (key == ApplicationSettings.Key.LAST_UPDATE_DATE || key == ApplicationSettings.Key.TRACKING_ALLOWED) {
			// The refresh is posted through the handler rather than run here, so it runs on the
			// handler's thread and after the current callback.
			handler.sendEmptyMessage(messageRefreshWhat);
		}
	}
}
