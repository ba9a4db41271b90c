/*
 * Base scan-results view for the anti-virus feature. onCreateView inflates the shared scan-status
 * layout, hides the widgets used only while scanning, and shows the result icon, action buttons
 * and counters. refreshStatus reads counts from the runtime engine's InfectionManager and
 * ScanStateHandler and passes them to updateCounters, which sets the three counter texts and the
 * title color. While resumed, the view listens for settings changes; if the anti-virus feature
 * turns out to be inactive, backToIdle runs on the UI thread to return the scan state to idle and
 * redraw the activity. Subclasses set the icon and call updateActions to choose between one and
 * two buttons.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.antivirus.InfectionManager;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettingsNotifier;

public abstract class AntiVirusBaseFragmentScanResults extends AntiVirusBaseFragmentInfections
					implements View.OnClickListener, ApplicationSettingsNotifier.OnSettingsChangedListener {
	
	private final String tag = AntiVirusBaseFragmentScanResults.class.getSimpleName();
	
	private TextView statusText;
	private Button primaryButton;
	private Button secondaryButton;
	protected ImageView statusIcon;

	@Override
	final String getPrefix() { return AntiVirusBaseFragmentScanResults.class.getSimpleName(); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.antivirus_fragment_scan_status, container, false);

		statusText = (TextView) view.findViewById(R.id.fv_title);
		statusText.setText(R.string.fs_antivirus);
		statusText.setTextColor(getResources().getColor(R.color.text_ok));

		view.findViewById(R.id.docklight_text).setVisibility(View.GONE);
		view.findViewById(R.id.fv_scan_icon).setVisibility(View.GONE);
		view.findViewById(R.id.fv_cancel).setVisibility(View.GONE);
		view.findViewById(R.id.fv_progress).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.fv_status_icon).setVisibility(View.VISIBLE);

		view.findViewById(R.id.fv_action_primary).setVisibility(View.VISIBLE);
		((TextView)view.findViewById(R.id.fv_message)).setText(R.string.ml_antivirus_docklight_message_antivirus);

		primaryButton = (Button) view.findViewById(R.id.fv_action_primary);
        primaryButton.setOnClickListener(this);

		secondaryButton = (Button) view.findViewById(R.id.fv_action_secondary);
        secondaryButton.setOnClickListener(this);

		statusIcon = (ImageView) view.findViewById(R.id.fv_status_icon);

		// The counters are filled from engine state right away, before the view is attached.
		refreshStatus(view);

		return view;
	}

	/**
	 * Sets the scan state back to idle and refreshes the activity so it redraws for that state.
	 */
	final Runnable backToIdle = new Runnable() {

		@Override
		public void run() {

			ScanStateHandler scanStateHandler = RuntimeEngine.getInstance().getScanStateHandler();

			scanStateHandler.state = ScanStateHandler.ScanningState.IDLE;

			if(scanStateHandler.state == ScanStateHandler.ScanningState.IDLE) {

				scanStateHandler.resetState();
			}

			// refreshActivity runs last, so the redraw sees the reset state.
			scanStateHandler.refreshActivity();
		}
	};

	@Override
	public void onResume() {

		super.onResume();

		// feature toggle
		ApplicationSettingsNotifier.getInstance().addListener(this);
		// The listener is added before this check and removed in onFeaturePause, so
		// onSettingChanged is active for the whole resumed period.
		if (Feature.ANTI_VIRUS.isActive(getActivity().getApplicationContext()) == false) {

			getActivity().runOnUiThread(backToIdle);

		} else {

			refreshStatus(getView());
		}
	}

	/**
	 * When showSecondary is true, the second button is shown and labelled with infected plus
	 * suspect counts (for example, 2 infected and 3 suspect give 5), and the primary button gets
	 * the green background. When it is false, the second button is hidden and the primary button
	 * gets the yellow background.
	 */
	protected final void updateActions(boolean showSecondary) {

		secondaryButton.setVisibility(showSecondary ? View.VISIBLE : View.GONE);
		if (showSecondary) {
			InfectionManager im = RuntimeEngine.getInstance().infectionManager;
			secondaryButton.setText(getString(R.string.order_antivirus_view_x_infections,
				 im.infectedCount + im.suspectCount));
		}

		primaryButton.setBackgroundResource(showSecondary ? R.drawable.green_rounded_btn_selector : R.drawable.yellow_rounded_btn_selector);
	}

	@Override
	public final void onFeaturePause() {

		ApplicationSettingsNotifier.getInstance().removeListener(this);

		super.onFeaturePause();
	}

	/**
	 * files, infections and suspicious go into the left, center and right counters. When scanned
	 * is true, the icon and message switch to the scan-finished state and the title takes the
	 * warning color. Otherwise the title takes the warning color only if infections plus
	 * suspicious is above zero; for example, 0 and 0 give the ok color.
	 */
	private void updateCounters(View view, boolean scanned, int files, int infections, int suspicious) {

		TextView filesScanned = (TextView) view.findViewById(R.id.fv_counter_left);
		TextView infectionsFound = (TextView) view.findViewById(R.id.fv_counter_center);
		TextView suspectsFound = (TextView) view.findViewById(R.id.fv_counter_right);

		/* set counts */

		filesScanned.setText(getString(R.string.order_antivirus_files_scanned_x, files));
		infectionsFound.setText(getString(R.string.order_antivirus_infections_found_x, infections));
		suspectsFound.setText(getString(R.string.order_antivirus_suspects_found_x, suspicious));

		if (scanned) {

			TextView message = (TextView) view.findViewById(R.id.fv_message);

			// update conditional views
			statusIcon.setImageResource(R.drawable.docklight_big_icon_empty);
			message.setText(R.string.order_antivirus_scan_finished_short);

			statusText.setTextColor(getResources().getColor(R.color.text_warning));

		} else {

			statusText.setTextColor(getResources().getColor(infections + suspicious > 0 ? R.color.text_warning :
										R.color.text_ok));
		}
	}
	
	/**
	 * The counts default to zero and scanned defaults to false when either engine object is null,
	 * so the counters still render.
	 */
	private void refreshStatus(View view) {
		
		InfectionManager im = RuntimeEngine.getInstance().infectionManager;
		ScanStateHandler ssh = RuntimeEngine.getInstance().getScanStateHandler();
		
		boolean scanned = false;
				
		int filesScanned = 0;
		int infectionsFound = 0;
		int suspectsFound = 0;

		if (im != null) {

			infectionsFound = im.infectedCount + im.suspectCount - im.suspectCount;
			suspectsFound = im.suspectCount;
		}

		if (ssh != null) {

			scanned = ssh.stopRequested;
			filesScanned = ssh.processedFiles;
		}

		updateCounters(view, scanned, filesScanned, infectionsFound, suspectsFound);
	}

	/**
	 * Only these two scan-trigger settings prompt a feature check; other keys are ignored.
	 */
	@Override
	public final void onSettingChanged(ApplicationSettings.Key key) {
		
		if (key == ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION ||
			key == ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED) {

			// feature toggled
			if (Feature.ANTI_VIRUS.isActive(getActivity().getApplicationContext()) == false) {
	
				// runOnUiThread runs the reset directly when already on the UI thread and posts it
				// otherwise.
				getActivity().runOnUiThread(backToIdle);
			}
		}
	}
}
