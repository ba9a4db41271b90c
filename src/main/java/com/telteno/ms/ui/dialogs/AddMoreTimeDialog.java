/*
 * Lets the user pick a number of extra minutes from a NumberPicker. On confirm it writes a value
 * to setCategoryId, computed from that choice, getCategoryId and getUsedTime. updatePicker fills
 * the picker with 10 to 60 in steps of 10, or with 1 to 10 when showExtended has been toggled by
 * tapping the title. The picker value is an index into those displayed strings. Results go back as
 * RESULT_OK or -2 through BaseDialog.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.telteno.applicationcontrol.IApplicationControl;
import com.telteno.core.RuntimeEngine;

import com.telteno.ms.R;

public class AddMoreTimeDialog extends BaseDialog implements View.OnClickListener {

    private final String tag = "AddMoreTimeDialog";
    private NumberPicker minutesPicker;
    private boolean showExtended;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_more_time, null);
        view.findViewById(R.id.title).setOnClickListener(this);
        view.findViewById(R.id.positive_button).setOnClickListener(this);
        view.findViewById(R.id.negative_button).setOnClickListener(this);
        minutesPicker = (NumberPicker) view.findViewById(R.id.minutes_picker);
        updatePicker();
        return view;
    }

    /**
     * Builds length decimal strings that start at begin and step by multiplier; makeSequence(10,
     * 10, 6) gives "10", "20", "30", "40", "50", "60".
     */
    private static String[] makeSequence(int begin, int multiplier, int length) {
        String[] array = new String[length];
        for (int index = 0; index < length; ++index) {
            array[index] = Integer.valueOf(begin).toString();
            begin += multiplier;
        }
        return array;
    }

    private void updatePicker() {
        String[] valueSet;
        if (showExtended) {
            valueSet = makeSequence(1, 1, 10);
        } else {
            valueSet = makeSequence(10, 10, 6);
        }
        // Resetting to index 0 first keeps the selection inside both lists; for example, index 8
        // from the ten-entry list has no entry in the six-entry list.
        minutesPicker.setValue(0);
        minutesPicker.setDisplayedValues(valueSet);
        // The minimum stays at the picker default, so values run from 0 to length - 1 and index
        // the displayed strings directly.
        minutesPicker.setMaxValue(valueSet.length - 1);
        minutesPicker.setWrapSelectorWheel(false);
        minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.positive_button) {
            String[] values = minutesPicker.getDisplayedValues();
            int extraMinutes = Integer.parseInt(values[minutesPicker.getValue()]);
            IApplicationControl appCtrl = RuntimeEngine.getInstance().getApplicationControl();
            long categoryTime = appCtrl.getCategoryId();
            long usedTime = appCtrl.getUsedTime();
            // Example: 20 minutes with getCategoryId 600000 and getUsedTime 300000 gives 1200000 +
            // 600000 - 300000 = 1500000, which is then cast to int.
            appCtrl.setCategoryId((int) (extraMinutes * 60 * 1000 + categoryTime - usedTime));
            setResultCode(Activity.RESULT_OK);
            dismiss();
        } else if (v.getId() == R.id.negative_button) {
            setResultCode(-2);
            dismiss();
        } else if (v.getId() == R.id.title && getResources().getBoolean(R.bool.debug_show_seconds)) {
            showExtended = !showExtended;
            updatePicker();
        }
    }
}
