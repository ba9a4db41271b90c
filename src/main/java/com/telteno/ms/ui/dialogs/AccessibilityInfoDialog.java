/*
 * Shows an accessibility information prompt with an icon, a formatted message and two buttons, and
 * reports the user's choice through BaseDialog's result mechanism. onCreateView wires both buttons
 * to onClick. onClick sets RESULT_OK for the positive button or -2 for the negative one and then
 * dismisses, so the listener gets the code from BaseDialog.onDismiss.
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

public class AccessibilityInfoDialog extends BaseDialog implements View.OnClickListener {

    private Button positiveButton;
    private View negativeButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_accessibility_info, null);
        // The positive button must be looked up before the message is built, because its label is
        // part of the message text.
        positiveButton = (Button) view.findViewById(R.id.positive_button);
        negativeButton = view.findViewById(R.id.negative_button);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.accessibility_info_icon)).setActivated(true);
        TextView textMessage = (TextView) view.findViewById(R.id.accessibility_info_message);
        // The message also names the label of the positive button
        String message = getString(R.string.accessibility_info_message_fmt, getString(R.string.app_name),
                positiveButton.getText());
        textMessage.setText(message);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == positiveButton.getId()) {
            setResultCode(Activity.RESULT_OK);
            dismiss();
        } else if (v.getId() == negativeButton.getId()) {
            // -2 is also BaseDialog's default, so the listener cannot tell this button from a
            // back-press cancel.
            setResultCode(-2);
            dismiss();
        }
    }
}
