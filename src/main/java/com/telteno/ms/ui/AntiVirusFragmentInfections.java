/*
 * Shows scan results after infections were found. It opens the infection list once per allowed
 * notification and sets its actions and icon from the current infected and suspect counts.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.view.View;

import com.telteno.core.RuntimeEngine;

/**
 * A fragment for Anti-Virus when infections are inspected.
 */

public class AntiVirusFragmentInfections extends AntiVirusBaseFragmentScanResults implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fv_action_secondary:
                Intent infectionsIntent = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
                infectionsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(infectionsIntent);
                break;

            case R.id.fv_action_primary:
                // The primary action runs the inherited backToIdle on the UI thread.
                getActivity().runOnUiThread(backToIdle);
                return;
            default:
                break;
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        // notificationsAllowed is a one-shot flag on the shared scan state handler: the first
        // resume that sees it clears it and opens the list, and later resumes do not.
        ScanStateHandler handler = RuntimeEngine.getInstance().getScanStateHandler();

        // Display the infections list, if notifications are allowed.
        if (handler.notificationsAllowed) {

            // Disallow repeated list display showings.
            handler.notificationsAllowed = false;

            // Open the infection list activity.
            Intent infectionsIntent = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
            infectionsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(infectionsIntent);
        }

        RuntimeEngine engine = RuntimeEngine.getInstance();
        boolean infected = engine.infectionManager.infectedCount + engine.infectionManager.suspectCount > 0;
        updateActions(infected);

        // The warning icon shows when any infected or suspect item remains or a stop was
        // requested, so 0 items after a stopped scan still warn.
        statusIcon.setImageResource(infected || handler.stopRequested ? R.drawable.scan_result_warning
                : R.drawable.scan_result_good);
    }
}
