package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * There is a single positive button. Dismissing the dialog any other way leaves the base default
 * of -2.
 */
public class EnableLocationServicesDialog extends BaseDialog implements View.OnClickListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130968628, container);
        view.findViewById(2131493071).setActivated(true);
        String actionText = getString(2131231887);
        ((TextView) view.findViewById(2131493072)).setText(getString(2131231588, actionText));
        view.findViewById(2131493069).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == 2131493069) {
            setResultCode(Activity.RESULT_OK);
            dismiss();
        }
    }
}
