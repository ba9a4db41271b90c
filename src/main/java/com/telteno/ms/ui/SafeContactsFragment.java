/*
 * Shows the call blocker block in the Protections region. When the feature is active it shows the
 * block list and settings rows; otherwise it shows an enable button. Row clicks pass a message
 * code to the base class's handleSettingsChange, and handleMessage turns codes 40 and 50 into
 * activity launches. The enable button posts the feature change and queues a refresh. While the
 * fragment is resumed, a local broadcast receiver queues a refresh when a remote settings batch
 * reports changes. onCreateView must run before onResume, because updateCallBlockerUi uses the
 * views it assigns.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.antispam.Settings;
import com.telteno.common.DeviceInformation;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Renders SafeContacts UI block within the Protections region.
 */

public class SafeContactsFragment extends BaseFeatureView implements View.OnClickListener, Handler.Callback, AppDialog.IDialogListener {

    /**
     * Class log tag.
     */
    private final String logTag = "SafeContactsFragment";

    @Override
    final String getPrefix() {
        return logTag;
    }

    /**
     * SafeContacts messages.
     */
    private final int MSG_REFRESH_CALLBLOCKER = 10;
    /**
     * handleMessage turns 40 and 50 into activity launches after onClick hands them to
     * handleSettingsChange; 10 only redraws, and any code not matched is passed to the superclass.
     */
    private final int MSG_OPEN_BLOCK_LIST = 40;
    private final int MSG_OPEN_SETTINGS = 50;

    /**
     * Activity hosting the fragment.
     */
    private Activity hostActivity;

    /**
     * Title TextView.
     */
    private TextView titleView;

    /**
     * Description TextView.
     */
    private TextView descriptionView;
    /**
     * updateCallBlockerUi shows either enableButton or the two rows, never both together.
     */
    private FsmsButton enableButton;
    private View blockListRow;
    private View settingsRow;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View v = inflater.inflate(R.layout.fragment_safe_contacts, container, false);

        // Bind UI references.
        ImageView background = (ImageView) v.findViewById(R.id.feature_view_background);
        background.setImageResource(R.drawable.protection_safe_contacts_background);

        // Hide status icon. We won't need one.
        ImageView statusIcon = (ImageView) v.findViewById(R.id.feature_state_indicator);
        statusIcon.setVisibility(View.GONE);
        titleView = (TextView) v.findViewById(R.id.feature_name);
        titleView.setText(R.string.call_blocker_section_title);
        descriptionView = (TextView) v.findViewById(R.id.call_blocker_description);

        // SDK 19 and above get the alternate hidden-numbers title and description; older versions
        // keep the texts from the layout.
        if (DeviceInformation.getSdkVersion() >= 19) {
            TextView hiddenNumbersTitle = (TextView) v.findViewById(R.id.callblocker_title_hidden_numbers);
            hiddenNumbersTitle.setText(R.string.call_blocker_hidden_numbers_blocked);

            descriptionView.setText(R.string.call_blocker_description_kitkat);
        }

        // Both rows and the button share this as their listener, so onClick tells them apart by
        // view id.
        blockListRow = v.findViewById(R.id.call_blocker_row_block_list);
        blockListRow.setOnClickListener(this);

        settingsRow = v.findViewById(R.id.call_blocker_row_settings);
        settingsRow.setOnClickListener(this);

        enableButton = (FsmsButton) v.findViewById(R.id.feature_action_button);
        enableButton.setOnClickListener(this);

        return v;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The quick-tips span uses this stored activity when a link in the description is tapped.
        hostActivity = activity;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Set description text as clickable.
        makeLinksClickable(descriptionView);
        // The state is redrawn on every resume, so changes made in other screens show up on
        // return.
        FeatureViewTitleTextSizeSetter.setFeatureTextSize(titleView);
        // Refresh UI.
        updateCallBlockerUi();

        // Register for sensitive settings change completion
        final MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        // Uses the application-wide LocalBroadcastManager; onPause unregisters from the same instance,
        // so the two stay paired.
        IntentFilter settingsReceivedFilter = new IntentFilter("rss.bc_remote_settings_handled");
        // Registered with the application-wide instance, which must be the same instance onPause
        // unregisters from.
        LocalBroadcastManager.getInstance(app).registerReceiver(settingsReceiver, settingsReceivedFilter);
    }

    @Override
    public final void onPause() {
        // Unregister for sensitive settings change completion
        MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(settingsReceiver);

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // When showDisabledToast returns true, the click stops here and no row or button action
        // runs.
        if (UiHelper.showDisabledToast(getActivity(), v)) {
            return;
        }

        if (blockListRow.getId() == v.getId()) {
            super.handleSettingsChange(MSG_OPEN_BLOCK_LIST);
        } else if (settingsRow.getId() == v.getId()) {
            super.handleSettingsChange(MSG_OPEN_SETTINGS);
        } else if (enableButton.getId() == v.getId()) {
            // After enabling, a refresh is queued so updateCallBlockerUi re-reads
            // Feature.CALL_BLOCKER and hides the button.
            RuntimeEngine.getInstance().postFeatureChange(Feature.CALL_BLOCKER.ordinal(), true);
            handler.sendEmptyMessage(MSG_REFRESH_CALLBLOCKER);
        }
    }

    @Override
    protected final ClickableSpan createClickableSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                UiHelper.openQuickTips(hostActivity, 5, null);
            }
        };
    }

    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored. Missing extras or a missing flag count as no change, so
            // only a broadcast carrying true triggers a refresh.
            if (intent != null && intent.getAction().equals("rss.bc_remote_settings_handled")) {
                Bundle bundle = intent.getExtras();
                boolean changesHappened = (bundle != null) ? bundle.getBoolean("rss.bc_extra_changes_happened", false) : false;

                if (changesHappened) {
                    handler.sendEmptyMessage(MSG_REFRESH_CALLBLOCKER);
                }
            }
        }
    };

    /**
     * Refresh UI.
     */
    private void updateCallBlockerUi() {
        // In the active state the rows are shown and the enable button is removed from the layout.
        if (Feature.CALL_BLOCKER.isActive(getActivity())) {
            blockListRow.setVisibility(View.VISIBLE);
            enableButton.setVisibility(View.GONE);
            settingsRow.setVisibility(View.VISIBLE);
            titleView.setTextColor(getResources().getColor(R.color.status_enabled));
        } else {
            // INVISIBLE keeps the block list row's space in the layout, while the settings row is
            // removed entirely with GONE.
            blockListRow.setVisibility(View.INVISIBLE);
            enableButton.setVisibility(View.VISIBLE);
            settingsRow.setVisibility(View.GONE);

            // Update button based on feature availability.
            boolean editable = Settings.getInt(getActivity(), "c2") == 1;
            // The button is editable only when setting "c2" reads exactly 1; any other value
            // leaves it not editable.
            enableButton.setEditable(editable);
            titleView.setTextColor(getResources().getColor(R.color.status_disabled));
        }
    }

    /**
     * Handled codes return true. Any other code goes to the superclass, whose result is returned
     * unchanged.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_CALLBLOCKER:
                updateCallBlockerUi();
                return true;
            case MSG_OPEN_BLOCK_LIST:
                Intent blockListIntent = new Intent(getActivity(), BlockListActivity.class);
                blockListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_TASK with CLEAR_TASK clears any existing task of the block list before
                // starting it, instead of stacking a new copy.
                blockListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The plain feature name, "CALL_BLOCKER", marks this launch; the settings activity
                // sends "CALL_BLOCKER:settings" instead.
                blockListIntent.putExtra("CALLING_ACTIVITY", Feature.CALL_BLOCKER.name());
                startActivity(blockListIntent);
                return true;
            case MSG_OPEN_SETTINGS:
                Intent settingsIntent = new Intent(getActivity(), SafeContactsSettingsActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(settingsIntent);
                return true;
            case 2: {
                Toast.makeText(getActivity(), R.string.unable_toggle_browser_safety_initial_activation, Toast.LENGTH_LONG).show();
                return true;
            }
            default:
                return super.handleMessage(msg);
        }

    }
}
