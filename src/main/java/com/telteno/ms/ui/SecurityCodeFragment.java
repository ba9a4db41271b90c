/*
 * Holds the new-code and confirm-code fields and validates them when the host calls submit. A
 * filled new code with an empty confirm field only moves focus. Otherwise MasterPasswordChanger
 * either rejects the pair, whose error goes into the host's hint view, or accepts it. Errors are
 * written to views looked up through getActivity, so the host layout must contain the hint view.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.antitheft.MasterPasswordChanger;
import com.telteno.ms.R;

public class SecurityCodeFragment extends Fragment {
    private EditText newCodeField;
    private EditText confirmCodeField;
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.lockscreen_secure_change, container, false);
        
        final FragmentActivity activity = getActivity();
        // The compat note is hidden unless the resource flag is set.
        if (activity.getResources().getBoolean(R.bool.show_password_compat_note)) {
            final TextView note = (TextView) view.findViewById(R.id.lockscreen_password_compat_note);
            note.setVisibility(View.VISIBLE);
        }
        newCodeField = (EditText) view.findViewById(R.id.lockscreen_new_password);
        confirmCodeField = (EditText) view.findViewById(R.id.lockscreen_confirm_password);
        newCodeField.setTypeface(Typeface.DEFAULT);
        confirmCodeField.setTypeface(Typeface.DEFAULT);
        
        return view;
    }

    public final boolean submit() {
        boolean submitSuccessful = false;
        final String newCode = newCodeField.getText().toString();
        final String confirmCode = confirmCodeField.getText().toString();
        // This case returns false without validating or showing any error.
        if (newCode.length() > 0 && confirmCode.length() == 0) {
            confirmCodeField.requestFocus();
        }
        else {
            // A non-zero result is a string resource id for the error message, and zero means the
            // codes were accepted.
            int errorResource = MasterPasswordChanger.validatePassword(newCode, confirmCode,
                getResources().getBoolean(R.bool.is_four_digit_password));
            if (errorResource != 0) {
                showError(errorResource);
            }
            else {
                final InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                submitSuccessful = true;
            }
        }
        return submitSuccessful;
    }
    
    private void showError(int resourceId) {
        final InputMethodManager imm;
        // The hint comes from the activity layout, not this fragment's view, and is reused in red
        // for the error text.
        final TextView hint = (TextView) getActivity().findViewById(R.id.lockscreen_password_hint);
        hint.setTextColor(Color.RED);
        hint.setText(resourceId);
        if (getActivity().getResources().getBoolean(R.bool.show_password_compat_note)) {
            final TextView compatNote = (TextView) getActivity().findViewById(R.id.lockscreen_password_compat_note);
            compatNote.setVisibility(View.GONE);
        }
        newCodeField.requestFocus();
        // Only the confirm field is cleared, so the user retypes the confirmation after correcting
        // the new code.
        confirmCodeField.setText("");
        if (!isViewFullyVisible(hint)) {
            imm = (InputMethodManager) getActivity().
            getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * The visible rect must start at the view's top and cover its full height; for example, a 48
     * px view with only 30 px visible returns false.
     */
    private static boolean isViewFullyVisible(TextView view) {
        final Rect rect = new Rect();
        view.getLocalVisibleRect(rect);
        return rect.top >= 0 && rect.height() >= view.getHeight();
    }
}
