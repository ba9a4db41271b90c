/*
 * Settings screen for the call blocker. It has a toggle item that mirrors the feature's state and
 * editability, and two items that open block history and block list for a result. Turning the
 * toggle off asks for confirmation first: button 2 disables the feature and closes the screen,
 * while any other button re-syncs the toggle. Turning it on posts the change at once. The screen
 * also closes when a remote settings batch reports changes, or when either child activity returns
 * result code 12.
 */
package com.telteno.ms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.telteno.antispam.Settings;
import com.telteno.common.DeviceInformation;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Allows editing Safe Contacts settings.
 */
public class SafeContactsSettingsActivity extends BaseFullScreenActivity implements View.OnClickListener, AppDialog.IDialogListener {

    /**
     * Call blocker settings item.
     */
    private FsmsSettingItem callBlockerItem;

    /**
     * Request codes for activities started.
     */
    private final int blockHistoryRequest = 36;
    /**
     * onActivityResult handles both request codes the same way, so they only need to differ from
     * other request codes used by this activity.
     */
    private final int blockListRequest = 37;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_safe_contacts_settings);

        // The null checks let a layout without these items still load. Descriptions change only on
        // SDK 19 and above.
        if (DeviceInformation.getSdkVersion() >= 19) {
            // Change item descriptions on KitKat
            FsmsSettingItem recordingItem = (FsmsSettingItem) findViewById(R.id.call_blocker_settings_block_history);
            if (recordingItem != null) {
                recordingItem.setDescription(getString(R.string.call_blocker_call_recording_kitkat));
            }

            FsmsSettingItem hiddenBlockedItem = (FsmsSettingItem) findViewById(R.id.call_blocker_settings_block_list);
            if (hiddenBlockedItem != null) {
                hiddenBlockedItem.setDescription(getString(R.string.call_blocker_hidden_numbers_blocked_kitkat));
            }
        }

        // Bind UI items.
        View blockHistory = findViewById(R.id.call_blocker_settings_block_history);
        blockHistory.setOnClickListener(this);
        View blockListSettings = findViewById(R.id.call_blocker_settings_block_list);
        blockListSettings.setOnClickListener(this);
        // onResume and onClick use this reference, so it must be assigned here before the first
        // resume.
        callBlockerItem = (FsmsSettingItem) findViewById(R.id.call_blocker_settings_item);
        callBlockerItem.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toggle is re-synced with the feature on every resume, which covers changes made
        // elsewhere while paused.
        refreshCallBlockerItem();

        // Register for sensitive settings change completion
        final MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        IntentFilter settingsReceivedFilter = new IntentFilter("rss.bc_remote_settings_handled");
        // This pairs with the unregister in onPause on the same application-wide instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(settingsReceiver, settingsReceivedFilter);
    }

    @Override
    public void onPause() {
        // Unregister for sensitive settings change completion
        MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(settingsReceiver);

        super.onPause();
    }

    /*
     * Finish when BlockHistoryActivity or BlockListActivity returns result code 12.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code is ignored. For these two, any result other than 12 leaves this
        // screen open.
        switch (requestCode) {
            case blockHistoryRequest:
            case blockListRequest:
                if (resultCode == 12) {
                    finish();
                }
                break;
        }
    }

    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("rss.bc_remote_settings_handled")) {
                Bundle bundle = intent.getExtras();
                boolean changesHappened = (bundle != null) ? bundle.getBoolean("rss.bc_extra_changes_happened", false) : false;

                if (changesHappened) {
                    // Here the screen closes on changes, while the fragment only refreshes for the
                    // same broadcast.
                    finish();
                }
            }
        }
    };

    /**
     * Refresh Call Blocker settings item.
     */
    private void refreshCallBlockerItem() {
        // The check mark follows Feature.CALL_BLOCKER. Editing is allowed only when setting "c2"
        // reads exactly 1.
        callBlockerItem.setChecked(Feature.CALL_BLOCKER.isActive(this));
        boolean editable = Settings.getInt(this, "c2") == 1;
        callBlockerItem.setEditable(editable);

    }

    @Override
    public void onClick(final View item) {
        // Do not react if the item is not editable
        if (UiHelper.showDisabledToast(this, item)) {
            return;
        }
        if (item.getId() == R.id.call_blocker_settings_block_history) {
            Intent blockHistoryIntent = new Intent(this, BlockHistoryActivity.class);
            startActivityForResult(blockHistoryIntent, blockHistoryRequest);
        } else if (item.getId() == R.id.call_blocker_settings_block_list) {
            // The format "%s:%s" yields "CALL_BLOCKER:settings", which sets this launch apart from
            // the fragment's plain "CALL_BLOCKER".
            Intent blockListIntent = new Intent(this, BlockListActivity.class);
            // Mark that the block list is opened from the settings.
            blockListIntent.putExtra("CALLING_ACTIVITY", String.format("%s:%s", Feature.CALL_BLOCKER.name(), "settings"));
            startActivityForResult(blockListIntent, blockListRequest);
        } else if (item.getId() == R.id.call_blocker_settings_item) {
            // Change checked state.
            callBlockerItem.setChecked(!callBlockerItem.isChecked());
            // The check mark is flipped first and then read. Unchecked means the user is turning
            // the blocker off, but nothing is posted until the dialog answers. The currentDialog
            // check keeps repeated taps from stacking dialogs.
            if (!callBlockerItem.isChecked()) {
                if (currentDialog == null) {
                    super.showDialog("safe.contacts.disabling", false);
                }
            } else {
                // Enable call blocker.
                RuntimeEngine.getInstance().postFeatureChange(Feature.CALL_BLOCKER.ordinal(), true);
            }
        }

    }

    @Override
    public final void onDialogClosed(int buttonId, String tag) {
        super.onDialogClosed(buttonId, tag);
        if ("safe.contacts.disabling".equals(tag)) {
            // Only button 2 confirms disabling. Every other button re-reads the feature state on
            // the UI thread, which restores the check mark flipped in onClick.
            if (buttonId == 2) {
                // Disable call blocker.
                RuntimeEngine.getInstance().postFeatureChange(Feature.CALL_BLOCKER.ordinal(), false);
                finish();
            } else {
                // Call blocker didn't get disabled - refresh the UI state.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCallBlockerItem();
                    }
                });
            }
        }
    }

    @Override
    protected final String createDialog(String tag) {
        // Unknown tags return null. The disabling tag builds params holding its title resource
        // under "param1" and returns the result of showCategory3Dialog.
        String dialog = null;
        if ("safe.contacts.disabling".equals(tag)) {
            Bundle params = new Bundle();
            params.putInt("param1", R.string.call_blocker_disabling_dialog_title);

            dialog = AppDialog.showCategory3Dialog(200, params, "safe.contacts.disabling", this, this);
        }
        return dialog;
    }

}
