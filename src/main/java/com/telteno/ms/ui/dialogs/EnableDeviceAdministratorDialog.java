package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The enable button reports RESULT_OK and the other button reports -2. Dismissing without a button
 * also reports -2, the base default.
 */
public class EnableDeviceAdministratorDialog extends BaseDialog implements View.OnClickListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130968627, container);
        view.findViewById(2131493067).setActivated(true);
        view.findViewById(2131493069).setOnClickListener(this);
        view.findViewById(2131493070).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == 2131493069) {
            setResultCode(Activity.RESULT_OK);
            dismiss();
        } else if (v.getId() == 2131493070) {
            setResultCode(-2);
            dismiss();
        }
    }
}
