/*
 * Asks the user to enable device administration. The enable button reports RESULT_OK and the
 * cancel button reports -2; BaseDialog hands the code to its listener on dismiss.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;

public class EnableDeviceAdministratorDialog extends BaseDialog implements View.OnClickListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_enable_device_admin, container);
        // Activation selects the activated variant of the icon's state-based resources.
        view.findViewById(R.id.device_admin_icon).setActivated(true);
        view.findViewById(R.id.enable_button).setOnClickListener(this);
        view.findViewById(R.id.device_admin_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.enable_button) {
            setResultCode(Activity.RESULT_OK);
            dismiss();
        } else if (v.getId() == R.id.device_admin_cancel) {
            // -2 matches BaseDialog's default, so this button and a back-press cancel look the
            // same to the listener.
            setResultCode(-2);
            dismiss();
        }
    }
}
