/*
 * Runs the Finder page: three switches for the locate, alarm and lock anti-theft commands, their
 * descriptions, a settings item and an embedded trusted-number fragment, all enabled only while
 * the Finder feature is active. A switch change is compared with the command's effective state
 * and, if they differ, posted to the inherited handler. handleMessage then either stores the new
 * enabled set or, when the command cannot run, shows a dialog for location services or device
 * administration. Accepting a dialog opens the matching system screen, and onActivityResult
 * enables the commands once the requirement is met. Declined or finished attempts post a refresh
 * that resets the switches from settings.
 */
package com.telteno.ms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.antitheft.AntiTheftSettings.AntiTheftCommand;
import com.telteno.antitheft.AntiTheftSettings.Key;
import com.telteno.antitheft.DeviceAdministrator;
import com.telteno.antitheft.LocateFeature;
import com.telteno.core.feature.Feature;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnableDeviceAdministratorDialog;
import com.telteno.ms.ui.dialogs.EnableLocationServicesDialog;
import com.telteno.updater.UpdateScheduler;

import java.util.EnumSet;

public class FinderFragment extends BaseFeatureView implements FsmsSimpleSwitchItem.OnCheckedChangeListener,
        BaseDialog.DialogResultListener, AntiTheftSettings.OnSettingChangedListener, View.OnClickListener {

    // Handler message codes
    private static final int MSG_ENABLE_LOCATE = 70;
    private static final int MSG_ENABLE_ALARM = 71;
    private static final int MSG_ENABLE_LOCK = 72;
    /**
     * Posted whenever the switches must be reset from stored settings, such as after a declined
     * dialog or an alarm that cannot run.
     */
    private static final int MSG_REFRESH_STATE = 73;

    private FsmsSimpleSwitchItem locateSwitch;
    private FsmsSimpleSwitchItem alarmSwitch;
    private FsmsSimpleSwitchItem lockSwitch;
    private FsmsBasicSettingItem settingItem;
    private TextView trustedNumbersHint;
    /**
     * Looked up in the fragment manager by id after inflation; refreshState allows it to be null.
     */
    private TrustedNumberFragment trustedNumberFragment;
    private TextView titleView;
    private Button safeloginButton;
    private TextView firstDescription;
    private TextView secondDescription;
    private TextView locateDescription;
    private TextView alarmDescription;
    private TextView lockDescription;
    private TextView settingDescription;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The trusted-number fragment of the layout reads its editor type (502, SMS only) while
        // the layout is inflated.
        getActivity().getIntent().putExtra("extra_editor_type", 502);
        View view = inflater.inflate(R.layout.fm_finder, container, false);
        UiHelper.noOp();
        return view;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) view.findViewById(R.id.finder_title);

        final String title = getString(R.string.finder_feature_name);

        firstDescription = (TextView) view.findViewById(R.id.finder_first_description);
        firstDescription.setText(getString(R.string.finder_suite_is_inactive_new, title));

        secondDescription = (TextView) view.findViewById(R.id.finder_second_description);
        secondDescription.setText(getString(R.string.finder_suite_is_inactive_second, title));

        safeloginButton = (Button) view.findViewById(R.id.safelogin_button);
        safeloginButton.setText(getString(R.string.enable_feature_description, title));
        safeloginButton.setOnClickListener(this);

        locateSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.locate_switch);
        alarmSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.alarm_switch);
        lockSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.lock_switch);
        settingItem = (FsmsBasicSettingItem) view.findViewById(R.id.setting_item);

        locateSwitch.setOnCheckedChangedListener(this);
        alarmSwitch.setOnCheckedChangedListener(this);
        lockSwitch.setOnCheckedChangedListener(this);

        locateDescription = (TextView) view.findViewById(R.id.locate_description);
        alarmDescription = (TextView) view.findViewById(R.id.alarm_description);
        lockDescription = (TextView) view.findViewById(R.id.lock_description);
        settingDescription = (TextView) view.findViewById(R.id.setting_description);

        trustedNumbersHint = (TextView) view.findViewById(R.id.trusted_numbers_hint);
        trustedNumberFragment = (TrustedNumberFragment) getFragmentManager().findFragmentById(
            R.id.trusted_numbers_fragment);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        trustedNumberFragment.saveToDb = true;
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rereads the Finder state and settings on every resume, so changes made while the page
        // was away show up.
        refreshState();
        // Paired with the removal in onPause, so setting changes are heard only while the page is
        // resumed.
        AntiTheft.getInstance().getSettings().addListener(this);
    }

    @Override
    public final void onPause() {
        AntiTheft.getInstance().getSettings().removeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The trusted-number fragment of this page's layout sits in the activity's fragment
        // manager; it leaves with the page, so that the page's layout can be inflated again.
        if (isRemoving()) {
            getFragmentManager().beginTransaction().remove(trustedNumberFragment).commitAllowingStateLoss();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(final View view) {

        if (view.getId() == safeloginButton.getId()) {
            final Intent intent = new Intent(getActivity(), SafeloginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public final void onSwitchChecked(final FsmsSimpleSwitchItem item, final boolean newValue) {

        // One listener serves all three switches, so the item's id tells them apart.
        int id = item.getId();
        AntiTheft antiTheft = AntiTheft.getInstance();
        EnumSet<AntiTheftCommand> enabledCommands = antiTheft.getSettings().getEnabledCommands();

        if (id == locateSwitch.getId()) {
            // The effective state is the command being in the enabled set and runCommand returning
            // true; the && skips runCommand when the command is not enabled. Only a mismatch with
            // newValue posts a message, so setting a switch to its effective state, as
            // refreshState does, posts nothing.
            boolean supported = enabledCommands.contains(AntiTheftCommand.COMMAND_LOCATE)
                    && antiTheft.runCommand(AntiTheftCommand.COMMAND_LOCATE);
            if (supported != newValue) {
                // The message carries no value; handleMessage reads the switch's checked state
                // when it runs.
                handler.sendEmptyMessage(MSG_ENABLE_LOCATE);
            }
        } else if (id == alarmSwitch.getId()) {
            boolean supported = enabledCommands.contains(AntiTheftCommand.COMMAND_ALARM)
                    && antiTheft.runCommand(AntiTheftCommand.COMMAND_ALARM);
            if (supported != newValue) {
                handler.sendEmptyMessage(MSG_ENABLE_ALARM);
            }
        } else if (id == lockSwitch.getId()) {
            boolean supported = enabledCommands.contains(AntiTheftCommand.COMMAND_LOCK)
                    && antiTheft.runCommand(AntiTheftCommand.COMMAND_LOCK);
            if (supported != newValue) {
                handler.sendEmptyMessage(MSG_ENABLE_LOCK);
            }
        }
    }

    @SuppressWarnings("checkstyle:methodlength")
    @Override
    public boolean handleMessage(final Message msg) {

        boolean result = true;
        AntiTheft antiTheft = AntiTheft.getInstance();

        switch (msg.what) {
            case MSG_ENABLE_LOCATE:
                // supported and newValue are declared here but share the whole switch scope; each
                // later case assigns both before reading them. newValue comes from the switch, not
                // from the listener argument.
                boolean supported = antiTheft.runCommand(AntiTheftCommand.COMMAND_LOCATE);
                boolean newValue = locateSwitch.isChecked();
                if (supported) {
                    EnumSet<AntiTheftCommand> command =
                            EnumSet.of(AntiTheftCommand.COMMAND_LOCATE);
                    AntiTheft.getInstance().getSettings()
                            .updateEnabledCommands(command, newValue);
                } else {
                    // Turning locate off while it cannot run needs no action; turning it on asks
                    // the user to enable location services. The answer comes back through
                    // onDialogResult under this tag.
                    if (newValue) {
                        BaseDialog dialog = new EnableLocationServicesDialog();
                        dialog.resultPending = true;
                        dialog.show(getChildFragmentManager(), "enable.location.services");
                    }
                }
                break;
            case MSG_ENABLE_ALARM:
                supported = antiTheft.runCommand(AntiTheftCommand.COMMAND_ALARM);
                newValue = alarmSwitch.isChecked();
                if (supported) {
                    EnumSet<AntiTheftCommand> command =
                            EnumSet.of(AntiTheftCommand.COMMAND_ALARM);
                    AntiTheft.getInstance().getSettings()
                            .updateEnabledCommands(command, newValue);
                } else {
                    // The alarm has no dialog to fix it, so a failed change only refreshes, which
                    // puts the switch back to the stored state.
                    handler.sendEmptyMessage(MSG_REFRESH_STATE);
                }
                break;
            case MSG_ENABLE_LOCK:
                supported = antiTheft.runCommand(AntiTheftCommand.COMMAND_LOCK);
                newValue = lockSwitch.isChecked();
                if (supported) {
                    EnumSet<AntiTheftCommand> command =
                            EnumSet.of(AntiTheftCommand.COMMAND_LOCK, AntiTheftCommand.COMMAND_WIPE);
                    AntiTheft.getInstance().getSettings().updateEnabledCommands(command, newValue);
                } else {
                    // Only a request to turn lock on prompts for device administration; turning it
                    // off when it cannot run does nothing.
                    if (newValue) {
                        BaseDialog dialog = new EnableDeviceAdministratorDialog();
                        dialog.resultPending = true;
                        dialog.show(getChildFragmentManager(), "enable.device.administrator");
                    }
                }
                break;
            case MSG_REFRESH_STATE:
                refreshState();
                break;
            default:
                // Codes not handled here go to the superclass, whose answer is returned.
                result = super.handleMessage(msg);
                break;
        }

        return result;
    }

    @Override
    protected final ClickableSpan createClickableSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                // Opens the quick tips screen, passing 7 and no further argument.
                UiHelper.openQuickTips(getActivity(), 7, null);
            }
        };
    }

    @Override
    public final void onDialogResult(final String dialogTag, final int buttonId, final Bundle arg2) {

        // These tags must match the ones used when the dialogs are shown in handleMessage.
        if ("enable.location.services".equals(dialogTag)) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Request code 2 is matched in onActivityResult to recheck location services.
                startActivityForResult(intent, 2);
            } else {
                // Declining refreshes, which turns the switch the user just set back off.
                handler.sendEmptyMessage(MSG_REFRESH_STATE);
            }
        } else if ("enable.device.administrator".equals(dialogTag)) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                String product = getString(R.string.common_product_name);
                String promptMessage = getString(R.string.enable_device_administrator, product);
                // Request code 3 is matched in onActivityResult; the prompt names the product.
                startActivityForResult(
                    DeviceAdministrator.getInstance().buildAddAdminIntent(promptMessage, true, getActivity()), 3);
            } else {
                handler.sendEmptyMessage(MSG_REFRESH_STATE);
            }
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        AntiTheft.getInstance().getSettings().addListener(this);

        if (requestCode == 2) {
            AntiTheft antiTheft = AntiTheft.getInstance();
            // A new LocateFeature on the application checks whether location is now on. Locate is
            // enabled only then, and the refresh runs either way, so a switch whose requirement is
            // still unmet is turned back off.
            LocateFeature feature = new LocateFeature(antiTheft.application);
            if (feature.isLocationEnabled()) {
                EnumSet<AntiTheftCommand> command = EnumSet.of(AntiTheftCommand.COMMAND_LOCATE);
                AntiTheft.getInstance().getSettings()
                        .updateEnabledCommands(command, true);
            }
            handler.sendEmptyMessage(MSG_REFRESH_STATE);
        } else if (requestCode == 3) {
            // Lock and wipe are enabled only if administration is now active and valid; the
            // refresh below resyncs the lock switch in both cases.
            if (DeviceAdministrator.getInstance().isAdminActiveAndValid()) {
                EnumSet<AntiTheftCommand> command =
                        EnumSet.of(AntiTheftCommand.COMMAND_LOCK, AntiTheftCommand.COMMAND_WIPE);
                AntiTheft.getInstance().getSettings().updateEnabledCommands(command, true);
            }
            handler.sendEmptyMessage(MSG_REFRESH_STATE);
        }
    }

    @Override
    public final void onSettingChanged(final Key whatWasChanged) {
        if (whatWasChanged == Key.USER_ENABLED_COMMANDS) {
            // Any change to the user-enabled commands, including changes made from this page,
            // schedules a subscription check with 10000 + 5000 = 15000.
            UpdateScheduler.getSubscriptionCheckScheduler().scheduleUpdate(10000 + 5000);
        }
    }

    private void refreshState() {
        boolean active = Feature.FINDER.isActive(getActivity());
        titleView.setActivated(active);
        // Only hidden here; while the feature is inactive they keep the visibility given by the
        // layout.
        if (active) {
            secondDescription.setVisibility(View.GONE);
            safeloginButton.setVisibility(View.GONE);
        }
        locateSwitch.setEnabled(active);
        locateDescription.setEnabled(active);
        alarmSwitch.setEnabled(active);
        alarmDescription.setEnabled(active);
        lockSwitch.setEnabled(active);
        lockDescription.setEnabled(active);
        settingItem.setEnabled(active);
        settingDescription.setEnabled(active);
        trustedNumbersHint.setEnabled(active);
        // The trusted-number section is enabled with the page only when it shows its SMS or email
        // part; otherwise its hint is hidden instead.
        if (trustedNumberFragment != null
            && (trustedNumberFragment.smsSectionEnabled
                    || trustedNumberFragment.emailSectionVisible)) {
            UiHelper.setViewTreeEnabled(trustedNumberFragment.getView(), active);
        } else {
            trustedNumbersHint.setVisibility(View.GONE);
        }

        AntiTheft antiTheft = AntiTheft.getInstance();
        EnumSet<AntiTheftCommand> enabledCommands = antiTheft.getSettings().getEnabledCommands();
        // Uses the same expression as onSwitchChecked, so a switch set here matches the state that
        // method compares against.
        locateSwitch.setChecked(enabledCommands.contains(AntiTheftCommand.COMMAND_LOCATE)
                && antiTheft.runCommand(AntiTheftCommand.COMMAND_LOCATE));
        alarmSwitch.setChecked(enabledCommands.contains(AntiTheftCommand.COMMAND_ALARM)
                && antiTheft.runCommand(AntiTheftCommand.COMMAND_ALARM));
        lockSwitch.setChecked(enabledCommands.contains(AntiTheftCommand.COMMAND_LOCK)
                && antiTheft.runCommand(AntiTheftCommand.COMMAND_LOCK));

        // The title size is fitted once per style and then reused from the cache in
        // FeatureViewTitleTextSizeSetter.
        FeatureViewTitleTextSizeSetter.setFeatureTextSize(titleView);
        makeLinksClickable(firstDescription);
    }

    @Override
    final String getPrefix() {
        return "FinderFragment";
    }
}
