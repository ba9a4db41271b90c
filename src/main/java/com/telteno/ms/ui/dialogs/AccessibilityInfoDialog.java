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
 * Two-button dialog. The positive button reports RESULT_OK and the negative button reports -2
 * before the dialog closes.
 */
public class AccessibilityInfoDialog extends BaseDialog implements View.OnClickListener {

    private Button positiveButton;
    private View negativeButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is dropped because the layout supplies its own heading.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130968623, null);
        positiveButton = (Button) view.findViewById(2131492903);
        negativeButton = view.findViewById(2131492904);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        ((TextView) view.findViewById(2131493048)).setActivated(true);
        TextView textMessage = (TextView) view.findViewById(2131493049);
        // The message also names the label of the positive button
        String message = getString(2131231777, getString(2131231869),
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
            // -2 is the same code BaseDialog starts with, so the negative button reports the same
            // result as closing without a choice.
            setResultCode(-2);
            dismiss();
        }
    }
}
