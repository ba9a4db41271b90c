/*
 * Shows the anti-virus settings screen, with rows for the feature itself, boot scanning and a
 * scheduled scan with its frequency, week day and time. A click on a row either writes a setting
 * at once or opens a named dialog through the base activity. The dialog results arrive in
 * onDialogClosed, onDialogInput and onTimeSet, which write to ApplicationSettings and then call
 * refreshSettings to redraw every row from the stored values. While resumed, the screen listens
 * for setting changes and finishes on outside edits, using userChangedSettings to tell its own
 * schedule edits apart. Turning the feature off only takes effect after a confirmation dialog.
 */
package com.telteno.ms.ui;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.TimePicker;

import com.telteno.antivirus.InfectionManager;
import com.telteno.common.DateUtils;
import com.telteno.common.NotificationHandler;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.ApplicationSettingsNotifier;

import java.util.Calendar;

public class AntiVirusSettingsActivity extends BaseFullScreenActivity implements AppDialog.IDialogListener,
        View.OnClickListener, TimePickerDialog.OnTimeSetListener, ApplicationSettingsNotifier.OnSettingsChangedListener {
    
    /**
     * Indexed from 0 for Calendar.SUNDAY: refreshSettings subtracts Calendar.SUNDAY from the
     * stored day, and onDialogInput adds it back to the chosen position.
     */
    private final String[] dayNames = DateUtils.getWeekdayNames();
    
    private final ApplicationSettings settings = ApplicationSettings.getInstance();

    private FsmsSettingItem antiVirusItem;
    private FsmsSettingItem bootScanItem;
    private FsmsSettingItem scheduledScanItem;
    
    private FsmsSettingItem frequencyItem;
    private FsmsSettingItem scanDayItem;
    private FsmsSettingItem scanTimeItem;
    
    /**
     * Order matters to refreshSettings: entries 0 and 1 follow the schedule switch, and the last
     * entry follows the week-day row.
     */
    private View[] scheduleDividers;
    
    /**
     * Set when the user edits a schedule setting or confirms a dialog here, so onSettingChanged
     * does not treat the resulting notification as an outside change; onSettingChanged clears it
     * after each notification.
     */
    private boolean userChangedSettings = false;
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_anti_virus_settings);
        
        antiVirusItem = (FsmsSettingItem)findViewById(R.id.virus_protector_item);
        bootScanItem = (FsmsSettingItem)findViewById(R.id.boot_scan_item);
        scheduledScanItem = (FsmsSettingItem)findViewById(R.id.scheduled_scan_item);
        
        frequencyItem = (FsmsSettingItem)findViewById(R.id.scheduled_scan_frequency_item);
        scanDayItem = (FsmsSettingItem)findViewById(R.id.scheduled_scan_week_day_item);
        scanTimeItem = (FsmsSettingItem)findViewById(R.id.scheduled_scan_time_item);
        
        antiVirusItem.setOnClickListener(this);
        bootScanItem.setOnClickListener(this);
        scheduledScanItem.setOnClickListener(this);
        
        frequencyItem.setOnClickListener(this);
        scanDayItem.setOnClickListener(this);
        scanTimeItem.setOnClickListener(this);
        
        // Kept in layout order so that the index-based visibility rules in refreshSettings hit the
        // right divider.
        scheduleDividers = new View[] { 
                findViewById(R.id.schedule_divider1),
                findViewById(R.id.schedule_divider2),
                findViewById(R.id.schedule_divider3) };
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before registering picks up any changes made while paused, when no listener
        // was attached.
        refreshSettings();
        ApplicationSettingsNotifier.getInstance().addListener(this);
    }
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        ApplicationSettingsNotifier.getInstance().removeListener(this);
        super.onPause();
    }
    
    private void refreshSettings() {
        // The row is editable only when both scan-trigger keys are editable, because disabling the
        // feature affects both.
        antiVirusItem.setChecked(Feature.ANTI_VIRUS.isActive(this));
        antiVirusItem.setEditable(settings.isEditable(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION)
                && settings.isEditable(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));
        
        boolean isEnabled = settings.getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED);
        bootScanItem.setChecked(isEnabled);
        bootScanItem.setEditable(settings.isEditable(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED));
        scheduledScanItem.setChecked(settings.isScheduledScanEnabled());
        scheduledScanItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCHEDULED_SCAN));
        
        // Any value other than 1 or 2 keeps the low label; for example, a stored 2 shows the high
        // label and, with the schedule on, also the week-day row.
        int frequency = settings.getScanFrequency();
        String freqStr = getResources().getString(R.string.scan_frequency_low);
        
        if (frequency == 1) {
            freqStr = getResources().getString(R.string.scan_frequency_medium);
        } else if (frequency == 2) {
            freqStr = getResources().getString(R.string.scan_frequency_high);
        }
        
        frequencyItem.setDescription(freqStr);
        frequencyItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCAN_FREQUENCY));
        
        // The stored day must lie in Calendar.SUNDAY..Calendar.SUNDAY+dayNames.length-1, or the
        // array access throws; a stored Calendar.SUNDAY (1) shows dayNames[0].
        int day = settings.getScanDay() - Calendar.SUNDAY;
        scanDayItem.setDescription(dayNames[day]);
        scanDayItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCAN_DAY));
        
        String time = settings.getScanTime();
        scanTimeItem.setDescription(DateUtils.formatTimeForLocale(time, this));
        scanTimeItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCAN_TIME));
        
        // Reads the checkbox, which was just set from settings above, so visibility always matches
        // the stored schedule state.
        boolean scheduleEnabled = scheduledScanItem.isChecked();
        // The week day is only relevant for weekly scans
        boolean showWeekDay = scheduleEnabled && frequency == 2;
        
        frequencyItem.setVisibility(scheduleEnabled ? View.VISIBLE : View.GONE);
        scanDayItem.setVisibility(showWeekDay ? View.VISIBLE : View.GONE);
        // The divider above the week-day row is hidden together with it.
        scheduleDividers[scheduleDividers.length - 1]
                .setVisibility(showWeekDay ? View.VISIBLE : View.GONE);
        
        scanTimeItem.setVisibility(scheduleEnabled ? View.VISIBLE : View.GONE);
        scheduleDividers[0].setVisibility(scheduleEnabled ? View.VISIBLE : View.GONE);
        scheduleDividers[1].setVisibility(scheduleEnabled ? View.VISIBLE : View.GONE);
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // When the helper reports true, the click is consumed and nothing is toggled or opened.
        if (UiHelper.showDisabledToast(this, v)) return;
        String dialogName = null;
        switch (v.getId()) {
            case R.id.virus_protector_item:
                // Turning the feature on is posted here. The feature is turned off only when the
                // confirmation dialog returns button 2. The currentDialog check stops a second
                // confirmation from being stacked.
                antiVirusItem.setChecked(!antiVirusItem.isChecked());
                if (!antiVirusItem.isChecked() && currentDialog == null) {
                    dialogName = "anti.virus.disabling";
                } else if (antiVirusItem.isChecked()) {
                    RuntimeEngine.getInstance().postFeatureChange(Feature.ANTI_VIRUS.ordinal(), true);
                }
                break;
            case R.id.boot_scan_item:
                // No userChangedSettings here: onSettingChanged never finishes the screen for
                // IS_BOOT_SCAN_ENABLED.
                bootScanItem.setChecked(!bootScanItem.isChecked());
                settings.writeBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED,
                        bootScanItem.isChecked());
                break;
            case R.id.scheduled_scan_item:
                // Set before the write so the SCHEDULED_SCAN notification this may cause does not
                // finish the screen.
                userChangedSettings = true;
                scheduledScanItem.setChecked(!scheduledScanItem.isChecked());
                settings.setScheduledScanEnabled(scheduledScanItem.isChecked());
                // Redraws so the frequency, day and time rows appear or vanish with the schedule
                // switch.
                refreshSettings();
                break;
            case R.id.scheduled_scan_frequency_item:
                dialogName = "anti.virus.scheduled.frequency";
                break;
            case R.id.scheduled_scan_week_day_item:
                dialogName = "anti.virus.scheduled.frequency.week.day";
                break;
            case R.id.scheduled_scan_time_item:
                dialogName = "anti.virus.scheduled.time.picker";
                break;
        }
        if (dialogName != null) {
            super.showDialog(dialogName, false);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telteno.ms.ui.BaseFullScreenActivity#onDialogClosed(int,
     * java.lang.String)
     */
    @Override
    public final void onDialogClosed(int clickedButtonIndex, String dialogName) {
        super.onDialogClosed(clickedButtonIndex, dialogName);
        // Button index 2 marks a user change for every dialog, not only the disabling one.
        if (clickedButtonIndex == 2) {
            userChangedSettings = true;
        }
        if ("anti.virus.disabling".equals(dialogName)) {
            // Confirmed disabling: clears the infection and suspect counts, cancels the
            // notification posted under id -5, posts the feature as off and leaves the screen.
            if (clickedButtonIndex == 2) {
                InfectionManager manager = RuntimeEngine.getInstance().infectionManager;
                manager.infectedCount = 0;
                manager.suspectCount = 0;
                NotificationHandler infectionNotifier = new NotificationHandler(
                        MobileSecurityApplication.getInstance());
                infectionNotifier.notificationManager.cancel(-5);
                RuntimeEngine.getInstance().postFeatureChange(Feature.ANTI_VIRUS.ordinal(), false);
                finish();
            } else {
                // Cancelled: refreshSettings resets the checkbox from the still-active feature
                // state, undoing the toggle made in onClick.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshSettings();
                    }
                });
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telteno.ms.ui.BaseFullScreenActivity#onDialogInput(int,
     * java.lang.String)
     */
    @Override
    public final void onDialogInput(int value, String dialogName) {
        super.onDialogInput(value, dialogName);
        if ("anti.virus.scheduled.frequency".equals(dialogName)) {
            userChangedSettings = true;
            // The dialog position is stored plus one; position 1 is stored as 2, which
            // refreshSettings shows as the high label with the week-day row.
            settings.setScanFrequency(value + 1);
        } else if ("anti.virus.scheduled.frequency.week.day".equals(dialogName)) {
            userChangedSettings = true;
            // Inverse of the subtraction in refreshSettings: position 0 is stored as
            // Calendar.SUNDAY.
            settings.setScanDay(value + Calendar.SUNDAY);
        }
        // Redraws for any dialog input, including ones that write nothing.
        refreshSettings();
    }
    
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        userChangedSettings = true;
        // Stored as a string; createDialog parses it back with DateUtils.parseTime to preset the
        // picker.
        String time = DateUtils.formatHourMinute(hourOfDay, minute);
        settings.setScanTime(time);
        // Posted through runOnUiThread so the row updates run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshSettings();
            }
        });
    }
    
    @Override
    protected final String createDialog(String dialogId) {
        // Maps each dialog name used in onClick to an AppDialog call and returns that call's
        // result to the base activity.
        if ("anti.virus.disabling".equals(dialogId)) {
            Bundle bundle = new Bundle();
            // The confirmation text is passed as a string resource id under param1.
            bundle.putInt("param1", R.string.dialog_antivirus_disable);
            return AppDialog.showCategory3Dialog(
                    200,
                    bundle,
                    "anti.virus.disabling",
                    this,
                    this);
        } else if ("anti.virus.scheduled.frequency".equals(dialogId)) {
            return AppDialog.showCategory4Dialog(
                    304,
                    null,
                    "anti.virus.scheduled.frequency",
                    this,
                    this);
        } else if ("anti.virus.scheduled.frequency.week.day".equals(dialogId)) {
            return AppDialog.showCategory4Dialog(
                    305,
                    null,
                    "anti.virus.scheduled.frequency.week.day",
                    this,
                    this);
        } else if ("anti.virus.scheduled.time.picker".equals(dialogId)) {
            // Presets the picker with the stored hour and minute.
            Time time = DateUtils.parseTime(settings.getScanTime());
            Bundle bundle = new Bundle();
            bundle.putInt("param1", time.hour);
            bundle.putInt("param2", time.minute);
            return AppDialog.showCategory9Dialog(bundle,
                    "anti.virus.scheduled.time.picker",
                    this,
                    this,
                    this);
        }
        // Unknown ids produce no dialog.
        return null;
    }
    
    @Override
    public final void onSettingChanged(Key key) {
        // Anti-virus key changes always close the screen; schedule key changes close it only
        // without a preceding user edit. For example, toggling the schedule sets the flag, so the
        // SCHEDULED_SCAN notice is ignored and the flag is cleared.
        if (key == Key.VIRUS_SCAN_UPON_INSTALLATION || key == Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED
                || (!userChangedSettings && (key == Key.SCHEDULED_SCAN || key == Key.SCAN_FREQUENCY
                || key == Key.SCAN_DAY || key == Key.SCAN_TIME))) {
            finish();
        }
        // Cleared after every notification, so one user edit covers only the next notification
        // received.
        if (userChangedSettings)
            userChangedSettings = false;
    }
}
