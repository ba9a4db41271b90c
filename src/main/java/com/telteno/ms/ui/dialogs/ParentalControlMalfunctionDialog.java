/*
 * Reports a parental control malfunction with a message naming the app. The activate button
 * returns RESULT_OK and the negative button returns -2. The default result is -3, so closing
 * without either button gives a third outcome the listener can tell apart.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;

public class ParentalControlMalfunctionDialog extends BaseDialog implements View.OnClickListener {

    private Button positiveButton;
    private Button negativeButton;

    public ParentalControlMalfunctionDialog() {
        // Runs after BaseDialog's constructor and replaces its default -2; after recreation, the
        // code restored in onCreate takes precedence.
        resultCode = -3;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pc_malfunction, container);
        positiveButton = (Button) view.findViewById(R.id.activate_button);
        negativeButton = (Button) view.findViewById(R.id.pc_malfunction_negative);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        TextView textMessage = (TextView) view.findViewById(R.id.pc_malfunction_message);
        String message = getString(R.string.pc_malfunction_message_fmt, getString(R.string.app_name));
        textMessage.setText(message);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The ids come from the buttons stored in onCreateView, so clicks are matched against this
        // dialog's own views.
        if (v.getId() == positiveButton.getId()) {
            setResultCode(Activity.RESULT_OK);
            dismiss();
        } else if (v.getId() == negativeButton.getId()) {
            setResultCode(-2);
            dismiss();
        }
    }
}
