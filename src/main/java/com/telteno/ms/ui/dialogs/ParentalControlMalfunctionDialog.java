package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Two buttons report RESULT_OK or -2. Closing without either reports -3.
 */
public class ParentalControlMalfunctionDialog extends BaseDialog implements View.OnClickListener {

    private Button positiveButton;
    private Button negativeButton;

    public ParentalControlMalfunctionDialog() {
        // This replaces the base default of -2, so dismissing without a button is reported as -3.
        // A state restored in onCreate can still replace it.
        resultCode = -3;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130968631, container);
        positiveButton = (Button) view.findViewById(2131493053);
        negativeButton = (Button) view.findViewById(2131493077);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        TextView textMessage = (TextView) view.findViewById(2131493076);
        String message = getString(2131231774, getString(2131231869));
        textMessage.setText(message);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == positiveButton.getId()) {
            setResultCode(Activity.RESULT_OK);
            dismiss();
        } else if (v.getId() == negativeButton.getId()) {
            setResultCode(-2);
            dismiss();
        }
    }
}
