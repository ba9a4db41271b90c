/*
 * Lets the user pick one daily usage limit from a fixed table of hour values with a seek bar, and
 * writes it to every weekday through ApplicationControl when the screen pauses. The seek bar index
 * maps into LIMIT_HOURS to set limitMillis. Label updates are posted through the handler so
 * repeated changes collapse into one. The start position comes from Monday's stored limit.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telteno.applicationcontrol.ApplicationControl;
import com.telteno.applicationcontrol.DayLimits;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

import java.text.DecimalFormat;
import java.util.Calendar;

public class ParentalControlSetDailyLimitActivity extends TrackableActivity implements View.OnClickListener,
		Handler.Callback {

	private SeekBar limitSeekBar;
	private ApplicationControl applicationControl;
	private TextView limitLabel;
	/**
	 * Turned on or off by tapping the title when the debug_seekbar_minutes resource is true. It
	 * divides the limit by 60 and shows it in minutes.
	 */
	private boolean showMinutes = false;
	private int limitMillis;
	private Handler handler;
	/**
	 * 14 entries, so seek bar indexes run from 0 to 13.
	 */
	private static final double[] LIMIT_HOURS = { .5, 1, 1.5, 2, 2.5, 3, 3.5, 4, 5, 6, 7, 8, 12, 16 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applicationControl = RuntimeEngine.getInstance().getApplicationControl();
		setContentView(R.layout.parental_control_edit_time_limit_layout);

		UiHelper.lockOrientationOnSmallScreen(this);
		handler = new Handler(this);

		View button;
		button = findViewById(R.id.cancel_button);
		button.setOnClickListener(this);
		button = findViewById(R.id.ok_button);
		button.setOnClickListener(this);

		limitLabel = (TextView) findViewById(R.id.pc_edit_time_limit_title);
		if (getResources().getBoolean(R.bool.debug_seekbar_minutes)) {
			limitLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMinutes = !showMinutes;
					int progress = limitSeekBar.getProgress();
					// SeekBar does not notify for a value it already has, so at 0 it is first
					// moved to 1. Setting 0 then always fires onProgressChanged and recomputes the
					// limit in the new unit.
					if (progress == 0) {
						limitSeekBar.setProgress(1);
					}
					limitSeekBar.setProgress(0);
				}
			});
		}

		limitSeekBar = (SeekBar) findViewById(R.id.pc_edit_time_limit_seek_bar);
		limitSeekBar.setMax(LIMIT_HOURS.length - 1);
		DayLimits dayWeek = applicationControl.getDayLimits(Calendar.MONDAY);
		// Only Monday's stored limit sets the start position; onPause writes the same value to all
		// seven days.
		int index = indexForMillis(dayWeek.dailyLimit);
		limitSeekBar.setProgress(index);
		setLimitFromIndex(index);

		limitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setLimitFromIndex(progress);
				// Dropping any pending message first means a fast drag queues only one label
				// update.
				handler.removeMessages(MSG_LIMIT_TEXT_CHANGE);
				handler.sendEmptyMessage(MSG_LIMIT_TEXT_CHANGE);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreate sets limitMillis but not the label text, so the label is first filled here.
		updateLimitLabel();

	}

	@Override
	public void onPause() {
		// Runs on every pause, whichever button closed the screen, and writes the current limit to
		// each day over the full range "0000-2400".
		int[] days = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
				Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };
		for (int i = 0; i < 7; i++) {
			try {
				DayLimits limits = new DayLimits(days[i], "0000-2400", limitMillis);
				applicationControl.setDayLimits(limits);
			} catch (Exception e) {
				// Keep updating the remaining days
			}
		}
		super.onPause();
	}

	private static final int MSG_LIMIT_TEXT_CHANGE = 325;

	private void updateLimitLabel() {
		double d = (double) limitMillis / 60.0 / 60.0 / 1000.0;
		if (showMinutes) {
			d = (double) limitMillis / 60.0 / 1000.0;
		}
		// At most one decimal place: 1.5 shows as "1.5", and 2.0 shows as "2".
		DecimalFormat decimalFormat = new DecimalFormat("0");
		decimalFormat.setMaximumFractionDigits(1);
		String str = decimalFormat.format(d);
		if (showMinutes) {
			limitLabel.setText(String.format("%s minutes / day", str));
		} else {
			String text = getString(R.string.pc_set_time_limits_hours_format, str);
			limitLabel.setText(text);
		}
	}

	@Override
	public void onClick(View arg0) {
		if (arg0.getId() == R.id.cancel_button) {
			Intent intent = new Intent(this, ParentalControlApplicationListActivity.class);
			intent.putExtra("extra_is_set_time_limits_mode", true);
			// FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the list
			// activity, so the original caller gets the list's result instead.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			finish();
		} else if (arg0.getId() == R.id.ok_button) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	private void setLimitFromIndex(int index) {
		// For example, index 2 is 1.5 h, or 5,400,000 ms. In minutes mode this becomes 90,000 ms,
		// which the label shows as 1.5 minutes.
		limitMillis = (int) (LIMIT_HOURS[index] * 60.0 * 60.0 * 1000.0);
		if (showMinutes) {
			limitMillis /= 60;
		}
	}

	private static int indexForMillis(int millis) {
		// Returns the first entry at or above the stored hours. For example, 45 minutes (0.75 h)
		// gives index 1, which is 1 h; a value of 0 gives index 0; anything above 16 h gives the
		// last index, 13.
		double hours = (double) millis / 60.0 / 60.0 / 1000.0;
		for (int i = 0; i < LIMIT_HOURS.length; i++) {
			if (hours <= LIMIT_HOURS[i]) {
				return i;
			}
		}
		return LIMIT_HOURS.length - 1;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_LIMIT_TEXT_CHANGE:
			updateLimitLabel();
			return true;
		}
		return false;
	}
}
