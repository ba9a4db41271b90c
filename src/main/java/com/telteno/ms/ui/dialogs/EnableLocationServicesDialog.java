/*
 * Asks the user to turn on location services, with a message built from the short app label. Its
 * one enable button reports RESULT_OK, which BaseDialog delivers on dismiss.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;

public class EnableLocationServicesDialog extends BaseDialog implements View.OnClickListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_enable_location_services, container);
        view.findViewById(R.id.location_services_icon).setActivated(true);
        String actionText = getString(R.string.app_label_short);
        ((TextView) view.findViewById(R.id.location_services_text)).setText(getString(R.string.location_services_text_fmt, actionText));
        // Only the enable button is wired, so closing by back or outside touch leaves the default
        // -2.
        view.findViewById(R.id.enable_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.enable_button) {
            setResultCode(Activity.RESULT_OK);
            dismiss();
        }
    }
}
