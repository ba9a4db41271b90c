/*
 * Shows a running anti-virus scan in the shared scan-status layout. The scan itself lives in the
 * engine's ScanStateHandler. This view binds its text and progress widgets to the handler's
 * progressHandler on resume and unbinds them with nulls on pause, so updates only reach widgets
 * while the view is resumed. The cancel button sends a message to the handler rather than stopping
 * the scan itself.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.core.RuntimeEngine;

public class AntiVirusBaseFragmentScanning extends BaseFeatureView
		implements View.OnClickListener {
	
	private String tag = AntiVirusBaseFragmentScanning.class.getSimpleName();
	
	private ScanStateHandler.ScanningState scanState = ScanStateHandler.ScanningState.IDLE;
	private TextView firstCountText;
	private TextView middleCountText;
	private TextView lastCountText;
	private TextView titleText;
	private TextView statusText;
	private ProgressBar progressBar;
	private TextView currentItemText;
	/**
	 * Fetched once when the fragment is constructed, so binding in onResume and unbinding in
	 * onFeaturePause use the same handler.
	 */
	private ScanStateHandler scanStateHandler = RuntimeEngine.getInstance().getScanStateHandler();

	@Override
	final String getPrefix() { return AntiVirusBaseFragmentScanning.class.getSimpleName(); }
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		View view = inflater.inflate(R.layout.antivirus_fragment_scan_status, container, false);

		view.findViewById(R.id.fv_cancel).setOnClickListener(this);

		titleText = (TextView) view.findViewById(R.id.fv_title);
		titleText.setText(R.string.fs_antivirus);
		titleText.setTextColor(getResources().getColor(R.color.text_ok));

		view.findViewById(R.id.docklight_text).setVisibility(View.GONE);

		statusText = (TextView) view.findViewById(R.id.fv_message);

		progressBar = (ProgressBar) view.findViewById(R.id.fv_progress);
		firstCountText = (TextView) view.findViewById(R.id.fv_counter_left);
		middleCountText = (TextView) view.findViewById(R.id.fv_counter_center);
		lastCountText = (TextView) view.findViewById(R.id.fv_counter_right);
		currentItemText = (TextView) view.findViewById(R.id.fv_current_item_path);

		return view;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.fv_cancel) {

			// 502: user requested the scan to stop
			scanStateHandler.handler.sendEmptyMessage(502);
		}
	}
	
	@Override
	public final void onResume() {
		
		super.onResume();
		FeatureViewTitleTextSizeSetter.setFeatureTextSize((TextView)titleText);

		// check if scan is still active
		if (scanStateHandler.isScanRunning() == false) {

			RuntimeEngine.getInstance().getScanStateHandler().refreshActivity();
			return;
		}

		scanStateHandler.progressHandler.bindViews(statusText, progressBar, firstCountText, middleCountText, lastCountText, currentItemText);
		// notificationsAllowed follows isScanActive() while the view is resumed and is forced to
		// false on pause.
		scanStateHandler.notificationsAllowed = isScanActive();
    }

	@Override
	public final void onFeaturePause() {

		scanStateHandler.progressHandler.bindViews(null, null, null, null, null, null);
		scanStateHandler.notificationsAllowed = false;
		
		if (isScanActive()) {
			
			// When no scan manager exists, the handler's state is forced to IDLE before it is
			// copied into scanState.
			if (ScanStateHandler.getScanManager() == null) {
				
				scanStateHandler.state = ScanStateHandler.ScanningState.IDLE;
			}
			
			scanState = scanStateHandler.state;
		}
		
		super.onFeaturePause();
	}
}
