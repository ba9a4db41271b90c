/*
 * Shows the anti-virus idle screen: whether the feature is active, whether protection is on, how
 * many infected or suspect items remain, and how old the virus database is. onResume registers for
 * settings changes and redraws through updateFeatureViews. That method picks one of three looks
 * (inactive, active with protection off, active with protection on), then updates the database
 * line and the clickable scan-status links. Settings changes and some clicks become messages on
 * the inherited handler. handleMessage acts on them only while the scan state handler reports this
 * class as the current fragment, and onPause undoes the listener registration made in onResume.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.common.DateUtils;
import com.telteno.common.EditableSettingsDB;
import com.telteno.common.TimeSpanUnit;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettingsNotifier;

import java.text.DateFormat;
import java.util.Date;

/**
 * A fragment for Anti-Virus module when operating in idle state.
 */

public class AntiVirusFragmentIdle extends AntiVirusBaseFragmentInfections implements View.OnClickListener,
        ApplicationSettingsNotifier.OnSettingsChangedListener, Handler.Callback, AppDialog.IDialogListener {

    /**
     * Clicking this button disables updateButton and queues updateRequestCode, which handleMessage
     * forwards to the scan state handler. Closing the security code dialog re-enables it, as does
     * updateFeatureViews while the feature is active.
     */
    private Button settingsButton;

    /**
     * Button to view the list of infections.
     */
    private Button infectionsButton;

    /**
     * Clicking this button opens the anti-virus settings, through the base class when parental
     * control is active. updateFeatureViews hides it when anti-virus is inactive.
     */
    private Button updateButton;

    /**
     * Button to enable anti-virus.
     */
    private FsmsButton enableFeatureButton;

    /**
     * A text box to display the status of anti-virus scans.
     */
    private TextView scanStatusText;

    /**
     * A text box to display status of database update.
     */
    private TextView databaseUpdateText;

    /**
     * A text box to display status of device protection.
     */
    private TextView protectionStatusText;

    /**
     * Text view for displaying the anti-virus title.
     */
    private TextView titleText;

    /**
     * Image for displaying the status icon in the title.
     */
    private ImageView statusIcon;

    /**
     * Reference to the parent activity.
     */
    private Activity activity;

    /**
     * The message code for opening the settings page.
     */
    private final int settingsRequestCode = 20;

    /**
     * The message code for requesting a scan.
     */
    private final int updateRequestCode = 40;

    /**
     * The message code for refreshing the views.
     */
    private final int refreshMessage = 50;

    /**
     * The application logging tag.
     */
    private final String logTag = "AntiVirusFragmentIdle";

    @Override
    final String getPrefix() {
        return "AntiVirusFragmentIdle";
    }

    /**
     * Binds every view that the update methods later dereference, so those methods must only run
     * after this has created the view. This fragment is the click listener for all four buttons.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.anti_theft_fragment_idle, container, false);
        UiHelper.noOp();

        // Setup buttons
        settingsButton = (Button) result.findViewById(R.id.settingsButton);
        infectionsButton = (Button) result.findViewById(R.id.infectionsButton);
        updateButton = (Button) result.findViewById(R.id.updateButton);
        enableFeatureButton = (FsmsButton) result.findViewById(R.id.enableFeatureButton);

        // Setup text boxes.
        scanStatusText = (TextView) result.findViewById(R.id.scanStatusText);
        protectionStatusText = (TextView) result.findViewById(R.id.protectionStatusText);
        databaseUpdateText = (TextView) result.findViewById(R.id.databaseUpdateText);
        titleText = (TextView) result.findViewById(R.id.title);
        // The title text is set once here; later state changes only recolour it.
        titleText.setText(R.string.anti_theft_title_finder);

        // Find the status image of the title.
        statusIcon = (ImageView) result.findViewById(R.id.image);

        // Register for button click listeners.
        settingsButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        enableFeatureButton.setOnClickListener(this);
        infectionsButton.setOnClickListener(this);

        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @param activity
     */
    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Kept for the span from createClickableSpan, which opens quick tips with this activity.
        this.activity = activity;
    }

    @Override
    public final void onResume() {
        super.onResume();
        ApplicationSettingsNotifier notifier = ApplicationSettingsNotifier.getInstance();
        notifier.registerListener(this);
        // Registers first and then redraws from the current state, so later changes arrive through
        // onSettingChanged as refresh messages.
        updateFeatureViews();
    }

    /**
     * Refreshes the scan status indicator.
     */
    private void updateInfectionStatusViews() {
        // Called only from updateFeatureViews while anti-virus is active; it then splits on
        // whether protection is enabled.
        ApplicationSettings settings = ApplicationSettings.getInstance();

        // Padding is reset once here, before either branch below sets a new left icon.
        UiHelper.resetCompoundDrawablePadding(protectionStatusText);
        if (settings.isProtectionEnabled()) {
            RuntimeEngine engine = RuntimeEngine.getInstance();
            // Infected and suspect items are counted together: for example, 2 infected and 1
            // suspect show the button with 3 and the uninspected text, while 0 and 0 hide the
            // button.
            int infections = engine.infectionManager.infectedCount + engine.infectionManager.suspectCount;
            boolean infected = infections > 0;

            // There are uninspected infections. Display them.
            if (infected) {
                String infectionString = getString(R.string.anti_virus_infected, infections);
                infectionsButton.setText(infectionString);
                infectionsButton.setVisibility(View.VISIBLE);
                scanStatusText.setText(R.string.anti_virus_infections_uninspected_undetailed);
            }

            // There are no uninspected infections. Hide the button.
            else {
                infectionsButton.setVisibility(View.GONE);
                scanStatusText.setText(R.string.anti_virus_no_new_infections_undetailed);
            }

            statusIcon.setImageResource(R.drawable.fin_state_good);
            titleText.setTextColor(getResources().getColor(R.color.fin_brand_secured));
            protectionStatusText.setText(R.string.anti_virus_idle_protection_status_on);
            protectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fin_state_good_small, 0, 0, 0);
        } else {
            infectionsButton.setVisibility(View.GONE);

            // With protection off, the no-new-infections text appears only when the last update
            // date is unset and isNeverUpdated is false; every other combination shows the
            // scan-off text.
            if (DateUtils.isUnset(settings.getLastDatabaseUpdate()) && !settings.isNeverUpdated()) {
                scanStatusText.setText(R.string.anti_virus_no_new_infections_undetailed);
            } else {
                scanStatusText.setText(R.string.anti_virus_scan_off);
            }

            statusIcon.setImageResource(R.drawable.fin_state_insecure);
            titleText.setTextColor(getResources().getColor(R.color.fin_brand_unsecured));
            protectionStatusText.setText(getString(R.string.anti_virus_idle_protection_status_off));
            protectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fin_state_insecure_small, 0, 0, 0);
        }
    }

    @Override
    public final void onPause() {
        // Unregisters before the superclass pause, pairing with the registration in onResume so
        // this fragment stops receiving settings changes while paused.
        ApplicationSettingsNotifier notifier = ApplicationSettingsNotifier.getInstance();
        notifier.unregisterListener(this);

        super.onPause();
    }

    /**
     * Updates the database status indicator.
     */
    private void updateDatabaseStatusViews() {
        // resId holds the left icon for the database line; every branch that shows the line
        // assigns it before use.
        int resId;
        ApplicationSettings settings = ApplicationSettings.getInstance();
        Resources resources = getActivity().getResources();

        // The database line is shown only while anti-virus is active and is hidden otherwise.
        if (com.telteno.core.feature.Feature.ANTI_VIRUS.isActive(getActivity().getApplicationContext())) {
            // A never-updated database gets its own text with the good icon; the age check below
            // applies only to a set last-update date.
            if (settings.isNeverUpdated()) {
                databaseUpdateText.setText(resources.getString(R.string.anti_virus_database_status_never_updated));
                resId = R.drawable.fin_state_good_small;
            } else {
                Date lastUpdate = settings.getLastDatabaseUpdate();
                if (DateUtils.isUnset(lastUpdate) == false) {
                    String val = resources.getString(R.string.anti_virus_database_status_updated,
                            DateFormat.getDateInstance().format(lastUpdate));

                    databaseUpdateText.setText(val);

                    Date now = new Date(System.currentTimeMillis());
                    // days is the span from the last update to now, scaled against 86,400,000 ms.
                    // The checks are strict: 31 gives the insecure icon, 30 or 10 gives the
                    // warning icon, and 7 or fewer gives the good icon.
                    long days = TimeSpanUnit.scale(1, 86400000, DateUtils.diffSpan(now, lastUpdate).milliseconds);

                    if (days > 30) {
                        resId = R.drawable.fin_state_insecure_small;
                    } else if (days > 7) {
                        resId = R.drawable.fin_state_warning_small;
                    } else {
                        resId = R.drawable.fin_state_good_small;
                    }
                } else {
                    // An unset date that is not flagged never-updated shows the never text with a
                    // warning icon.
                    databaseUpdateText.setText(resources.getString(R.string.anti_virus_database_status_never));
                    resId = R.drawable.fin_state_warning_small;
                }
            }

            UiHelper.resetCompoundDrawablePadding(databaseUpdateText);
            databaseUpdateText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            databaseUpdateText.setVisibility(View.VISIBLE);
        } else {
            databaseUpdateText.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onSettingChanged(final ApplicationSettings.Key key) {
        // Only these four keys trigger a redraw. The refresh goes through the handler, so
        // handleMessage drops it when this fragment is not current.
        switch (key) {
            case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
            case LAST_ANTIVIRUS_DATABASE_UPDATE_DATE:
            case LAST_FULL_SCAN_DATE:
            case INFECTION_STATUS:
                handler.sendEmptyMessage(refreshMessage);
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        // When UiHelper.showDisabledToast returns true, the click goes no further here.
        if (UiHelper.showDisabledToast(getActivity(), view)) {
            return;
        }

        switch (view.getId()) {
        // The settings button queues an update request and leaves updateButton disabled until a
        // refresh runs updateFeatureViews again.
        case R.id.settingsButton:
            updateButton.setEnabled(false);
            handler.sendEmptyMessage(this.updateRequestCode);
            break;

        // The update button disables settingsButton and opens anti-virus settings. With parental
        // control active, the base class gets settingsRequestCode; otherwise the settings activity
        // starts directly.
        case R.id.updateButton:
            settingsButton.setEnabled(false);
            if (Feature.PARENTAL_CONTROL.isActive(getActivity())) {
                super.handleSettingsChange(settingsRequestCode);
            } else {
                Intent settingsIntent = new Intent(getActivity(), AntiVirusSettingsActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
            }
            break;

        case R.id.enableFeatureButton:
            // Asks the engine to switch anti-virus on, passing the feature by its ordinal.
            RuntimeEngine.getInstance().postFeatureChange(Feature.ANTI_VIRUS.ordinal(), true);
            break;

        case R.id.infectionsButton:
            Intent infectionsListIntent = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
            infectionsListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(infectionsListIntent);

            break;
        }
    }

    @Override
    public final void
            onDialogClosed(final int dialogId, final String dialogTag) {
        // Closing the security code dialog re-enables settingsButton, which the update button
        // click disabled; any other dialog queues a refresh instead.
        if ("base_feature_view.sec_code_dialog".equals(dialogTag)) {
            settingsButton.setEnabled(true);
        } else {
            handler.sendEmptyMessage(refreshMessage);
        }

        super.onDialogClosed(dialogId, dialogTag);
    }

    @Override
    public final void onDialogInput(int dialogId, String dialogTag) {

    }

    /**
     * Determines the state of the feature and updates the UI accordingly.
     */
    private void updateFeatureViews() {
        // Active feature: settings and update buttons are shown and enabled, the enable button is
        // hidden, and infection status is drawn. Inactive feature: the settings button turns
        // invisible but keeps its layout space, the update and infections buttons are gone, and
        // the inactive look is applied.
        if (com.telteno.core.feature.Feature.ANTI_VIRUS.isActive(getActivity().getApplicationContext())) {
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setEnabled(true);

            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(true);

            // Hide the enable button
            enableFeatureButton.setVisibility(View.GONE);

            // Update data
            updateInfectionStatusViews();
        }

        else {
            final ApplicationSettings settings = ApplicationSettings.getInstance();

            settingsButton.setVisibility(View.INVISIBLE);
            updateButton.setVisibility(View.GONE);

            enableFeatureButton.setVisibility(View.VISIBLE);
            // The enable button is editable only when both the scan-upon-installation and the
            // scan-upon-storage-mounted settings read true.
            enableFeatureButton.setEditable(settings
                    .readSetting((EditableSettingsDB.EditableDBKey) ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION)
                    && settings.readSetting(
                            (EditableSettingsDB.EditableDBKey) ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));

            infectionsButton.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.fin_state_inactive);
            titleText.setTextColor(getResources().getColor(R.color.fin_brand_inactive));
            protectionStatusText.setText(getString(R.string.anti_virus_idle_protection_status_disabled));
            UiHelper.resetCompoundDrawablePadding(protectionStatusText);
            protectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fin_state_warning_small, 0, 0, 0);
            scanStatusText.setText(R.string.anti_virus_disabled_info_undetailed);
        }

        // Update the database status.
        updateDatabaseStatusViews();

        // Runs after every branch has replaced the scan text, so the links are rebuilt on the new
        // text.
        makeLinksClickable(scanStatusText);
    }

    @Override
    public boolean handleMessage(final Message msg) {
        ScanStateHandler scanHandler = RuntimeEngine.getInstance().getScanStateHandler();
        // Every message, including ones the superclass would handle, is consumed without action
        // while another class is the current fragment.
        boolean isActiveFragment = scanHandler.getCurrentFragmentClass() == AntiVirusFragmentIdle.class;

        if (isActiveFragment == false) {
            return true;
        }

        // The case labels use the final int fields, which are compile-time constants; making them
        // non-final or computed would stop them compiling as labels.
        switch (msg.what) {
        case refreshMessage:
            updateFeatureViews();
            return true;

        case settingsRequestCode:
            Intent settingsIntent = new Intent(getActivity(), AntiVirusSettingsActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settingsIntent);
            return true;

        case updateRequestCode:
            // Update requests are forwarded as an empty message to the scan state handler's own
            // handler.
            scanHandler.handler.sendEmptyMessage(501);
            return true;

        // No application could open the link.
        case 2:
            Toast.makeText(getActivity(), R.string.anti_virus_intent_no_app_open_link, Toast.LENGTH_LONG).show();
            return true;
        }

        // Message codes not matched above go to the superclass.
        return super.handleMessage(msg);
    }

    @Override
    protected final ClickableSpan createClickableSpan() {

        // Clicks on the returned span open quick tips through the activity saved in onAttach.
        ClickableSpan span = new ClickableSpan() {

            @Override
            public void onClick(View view) {
                UiHelper.openQuickTips(activity, 1, null);
            }
        };

        return span;
    }
}
