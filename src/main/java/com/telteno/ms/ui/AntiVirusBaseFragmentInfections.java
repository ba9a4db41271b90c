/*
 * Base for anti-virus feature views: on resume it sizes the title and then either opens the
 * infection list or asks a running scan to refresh the activity. A request to open the list
 * arrives as the intent_show_infections extra on the host activity's intent.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.widget.TextView;

import com.telteno.core.RuntimeEngine;

public abstract class AntiVirusBaseFragmentInfections extends BaseFeatureView {

	@Override
	public void onResume() {
		
		super.onResume();
		FeatureViewTitleTextSizeSetter.setFeatureTextSize((TextView)getView().findViewById(R.id.fv_title));
		
		Intent intent = getActivity().getIntent();
		boolean openInfections = intent.getBooleanExtra("intent_show_infections", false);
		if (openInfections) {
			// stop intent action
			intent.removeExtra("intent_show_infections");
			getActivity().setIntent(intent);
		}
		
		if (openInfections) {
			
			Intent summaryIntent = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
			summaryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(summaryIntent);
			
		} else if (RuntimeEngine.getInstance().getScanStateHandler().isScanRunning()) {
			
			// keep parent view to request UI update from scans
			RuntimeEngine.getInstance().getScanStateHandler().refreshActivity();
		}
    }
	
}
