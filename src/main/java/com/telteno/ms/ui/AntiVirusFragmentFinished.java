/*
 * Finished-scan view that shows the full result icon and only the primary button; pressing that
 * button runs backToIdle, which resets the scan state and redraws the activity.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AntiVirusFragmentFinished extends AntiVirusBaseFragmentScanResults implements View.OnClickListener {
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		statusIcon.setImageResource(R.drawable.docklight_big_icon_full);
		// Passing false hides the secondary button and gives the primary button the yellow
		// background.
		updateActions(false);

		return view;
	}

	/**
	 * Replaces the base click handling, so only the primary button reacts here and other clicks
	 * are ignored.
	 */
	@Override
	public void onClick(View view) {
		
		int id = view.getId();
		
		switch (id) {

			case R.id.fv_action_primary:
				getActivity().runOnUiThread(backToIdle);
				break;
				
			default:
				break;
		}
	}

}
