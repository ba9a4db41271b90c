/*
 * Shows a blocking notice that back presses and outside touches cannot cancel. The add-time button
 * reports RESULT_OK and the positive button reports -2, each delivered by BaseDialog on dismiss.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;

public class BlockedByTimeUsageDialog extends BaseDialog implements View.OnClickListener {

    public BlockedByTimeUsageDialog() {
        // Set in the constructor so it is in force before show; the two buttons are the only way
        // to close the dialog.
        setCancelable(false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_blocked_by_time_usage, null);
        view.findViewById(R.id.positive_button).setOnClickListener(this);
        view.findViewById(R.id.add_time_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.add_time_button) {
            setResultCode(Activity.RESULT_OK);
            dismiss();
        } else if (v.getId() == R.id.positive_button) {
            // The positive button gives the same -2 as BaseDialog's default.
            setResultCode(-2);
            dismiss();
        }
    }
}
