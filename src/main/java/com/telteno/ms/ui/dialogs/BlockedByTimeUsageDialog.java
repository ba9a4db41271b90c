package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The OK-type button reports RESULT_OK and the other reports -2, both closing the dialog. Any
 * other way of closing also leaves -2.
 */
public class BlockedByTimeUsageDialog extends BaseDialog implements View.OnClickListener {

    public BlockedByTimeUsageDialog() {
        setCancelable(false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130968592, null);
        view.findViewById(2131492903).setOnClickListener(this);
        view.findViewById(2131492973).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == 2131492973) {
            setResultCode(Activity.RESULT_OK);
            dismiss();
        } else if (v.getId() == 2131492903) {
            setResultCode(-2);
            dismiss();
        }
    }
}
