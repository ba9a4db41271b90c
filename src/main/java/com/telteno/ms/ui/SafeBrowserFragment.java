package com.telteno.ms.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.browser.BrowserActivity;
import com.telteno.common.DeviceInformation;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.core.feature.parentalcontrol.IParentalControlSettingsNotifier;
import com.telteno.core.feature.parentalcontrol.SettingChangedInfo;
import com.telteno.ms.R;
import com.telteno.ms.browserhistory.ISafeBrowsingService;
import com.telteno.ms.browserhistory.ISafeBrowsingServiceCallback;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.ApplicationSettingsNotifier;
import com.telteno.parentalcontrol.ParentalControl;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders SafeBrowsing UI within the Protections region.
 */
public class SafeBrowserFragment extends BaseFeatureView implements View.OnClickListener, ApplicationSettingsNotifier.OnSettingsChangedListener, Handler.Callback, IParentalControlSettingsNotifier.OnSettingChangedListener {

    /**
     * Class log tag.
     */
    private final String logTag = "SafeBrowserFragment";

    /**
     * Gives the base view this class's log tag.
     */
    @Override
    final String getPrefix() {
        return logTag;
    }

    /**
     * Message for refreshing the UI.
     */
    private static final int MSG_REFRESH_ENABLED = 0;

    /**
     * Activity hosting the fragment.
     */
    private Activity hostActivity;

    /**
     * Status icon view.
     */
    private ImageView statusIcon;

    /**
     * Title TextView.
     */
    private TextView titleView;

    /**
     * Description view.
     */
    private TextView descriptionView;

    /**
     * Browser section view.
     */
    private LinearLayout browserSection;

    /**
     * Browser list container.
     */
    private LinearLayout browserListContainer;

    /**
     * Toggle button for turning SafeBrowsing ON/OFF.
     */
    private FsmsButton actionButton;

    /**
     * Constants that indicate SafeBrowsing current state.
     */
    private final int stateDisabled = 0;
    private final int stateEnabled = 1;
    /**
     * Status updates from the service land here; only stateDisabled (0) gets the disabled look in
     * handleMessage, and any other value is treated as enabled.
     */
    private int protectionState = stateEnabled;
    private int pageCount = 0;

    /**
     * Browser item view.
     */
    private View browserItemView = null;
    /**
     * Set only for the "com.android.browser" row. Status updates restyle just that row, and while
     * it is null they change nothing.
     */
    private String browserLabel = null;

    /**
     * States whether SafeBrowsingService is bound to the fragment or not.
     */
    private boolean serviceBound = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bind to SafeBrowsingService.
        if (DeviceInformation.getSdkVersion() < 23) {
            // The service is bound only below SDK 23. On newer devices serviceBound stays false
            // and browsingService stays null, so the list holds no service browsers and status
            // updates are dropped. A failed bind also leaves serviceBound false, so onDestroy will not
            // unbind.
            serviceBound = getActivity().bindService(new Intent(getActivity(), SafeBrowsingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Inflate the layout for this fragment.
        View v = inflater.inflate(R.layout.fragment_protection_browser, container, false);

        // Bind UI references.
        ImageView background = (ImageView) v.findViewById(R.id.feature_view_background);
        background.setImageResource(R.drawable.protection_browser_background);

        statusIcon = (ImageView) v.findViewById(R.id.feature_state_indicator);
        titleView = (TextView) v.findViewById(R.id.feature_name);
        descriptionView = (TextView) v.findViewById(R.id.feature_info);
        String browser = getString(R.string.ui_info_default_browser);
        // The same browser name fills both placeholders of the description.
        descriptionView.setText(getString(R.string.ui_safebrowser_description, browser, browser));
        actionButton = (FsmsButton) v.findViewById(R.id.feature_action_button);
        actionButton.setOnClickListener(this);
        browserSection = (LinearLayout) v.findViewById(R.id.safe_browser_browser_section);
        // Hide browser section by default.
        browserSection.setVisibility(View.GONE);
        browserListContainer = (LinearLayout) v.findViewById(R.id.safe_browser_browser_list);

        return v;
    }

    /**
     * Fills the browser list with the supported browsers and the built-in browser.
     */
    private void populateBrowserList() {
        // Cleans the browser from any previously detected browsers.
        browserListContainer.removeAllViews();
        // While parental control is active, third-party browsers are skipped and only the built-in
        // browser is listed.
        if (!Feature.PARENTAL_CONTROL.isActive(getActivity())) {
            List<String> browserList = null;
            // Get pinned and automatic inclusion browsers from the service.
            if (browsingService != null) {
                try {
                    // A RemoteException leaves the list null, and the check below turns that into
                    // an empty list.
                    browserList = browsingService.getBrowserPackages();
                } catch (RemoteException e) {
                }
            }

            if (null == browserList) {
                // Could not get list from service. Use an empty list just in case.
                browserList = new ArrayList<String>();
            }

            // Add Dolphin browser to SafeBrowsing list if community add-on is enabled
            String dolphinPackageName = getResources().getString(R.string.dolphin_package_name);
            if ((dolphinPackageName != null && dolphinPackageName.length() > 0) && ApplicationSettings.getInstance().readBoolean(Key.DOLPHIN_ADDON_ENABLED)) {
                browserList.add("mobi.mgeek.TunnyBrowser");
            }

            // PackageManager for getting package name and icon.
            PackageManager packageManager = getActivity().getPackageManager();

            // Fill available browsers with names and launch intents.
            for (String packageName : browserList) {
                try {
                    // A package that is not installed throws NameNotFoundException and gets no
                    // row, so package names the service reports but the device lacks are skipped.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                    String browserName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                    // getLaunchIntentForPackage returns null for a package with no launcher entry.
                    // That row then keeps the fragment's own click listener.
                    addBrowserItem(browserName, packageInfo.applicationInfo.loadIcon(packageManager), packageManager.getLaunchIntentForPackage(packageInfo.packageName), packageName);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }

        // Always add the built-in browser.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This is an explicit ACTION_VIEW intent with no data, so it always opens BrowserActivity
        // rather than another handler.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getActivity().getApplicationContext(), BrowserActivity.class);
        // A null package means the built-in row never becomes browserItemView.
        addBrowserItem(getResources().getString(R.string.browser_name), getResources().getDrawable(R.drawable.ic_launcher), intent, null);
    }

    /**
     * Adds Browser item to the browser list present in the fragment.
     *
     * @param browserName   Name of the browser.
     * @param browserIcon   Icon of the browser.
     * @param launchIntent  We use a provided intent to launch the browser instead of guessing.
     * @param packageName   Package name of the browser, or null.
     */
    private void addBrowserItem(String browserName, Drawable browserIcon, final Intent launchIntent, String packageName) {
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated without a parent; the row is attached by addView at the end.
        View browserItem = layoutInflater.inflate(R.layout.safe_browser_browser_item, null);
        browserItem.setOnClickListener(this);
        // The id comes from the label's hash, so two browsers with the same label share an id.
        browserItem.setId(browserName.hashCode());
        ImageView browserIconView = (ImageView) browserItem.findViewById(R.id.safe_browser_browser_icon);
        browserIconView.setImageDrawable(browserIcon);
        TextView browserNameView = (TextView) browserItem.findViewById(R.id.safe_browser_browser_name);

        // Store the stock browser item.
        if ("com.android.browser".equals(packageName)) {
            browserItemView = browserItem;
            browserLabel = browserName;
        }
        browserNameView.setText(browserName);
        // With no launch intent, the click reaches this fragment's onClick. That method only acts
        // on the actionButton id.
        if (null != launchIntent) {
            browserItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(launchIntent);
                }
            });
        }
        browserListContainer.addView(browserItem);
    }

    @Override
    public final void onDestroy() {
        // Unbinding is done only after a successful bind. unbindService on a connection that is
        // not bound throws IllegalArgumentException.
        if (serviceBound) {
            // Unbind from the SafeBrowsingService
            if (browsingService != null) {
                // Unregister callback before unbinding.
                try {
                    // The callback is unregistered first so the service stops calling
                    // onStatusChanged into this fragment.
                    browsingService.unregisterCallback(callback);
                } catch (RemoteException e) {
                }
            }
            // Unbind from SafeBrowsingService to avoid memory leaks.
            getActivity().unbindService(serviceConnection);
            // Clearing the flag makes a late onServiceConnected and any queued status message
            // (what 1) be ignored.
            serviceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Set description text as clickable.
        makeLinksClickable(descriptionView);

        // Both listeners added here are removed in onPause; keep them paired so the notifiers do not
        // keep this fragment reachable.
        ParentalControl.getInstance().getSettingsNotifier().addListener(this);
        // Register for Application settings changes.
        ApplicationSettingsNotifier.getInstance().addListener(this);

        FeatureViewTitleTextSizeSetter.setFeatureTextSize(titleView);

        // Refresh UI.
        refreshState();
    }

    @Override
    public final void onPause() {
        // Remove listeners/timers tied to UI.
        ParentalControl.getInstance().getSettingsNotifier().removeListener(this);
        // Unregister from Application settings changes.
        ApplicationSettingsNotifier.getInstance().removeListener(this);
        // Discard all messages that are left in the internal queue of Handler.
        handler.removeCallbacksAndMessages(null);

        // Listeners are removed before the queue is cleared, so no refresh can be queued
        // afterwards to touch views that are gone.
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Detect clicks while feature is disabled.
        if (UiHelper.showToastIfDisabled(MobileSecurityApplication.getInstance(), v, (Feature.PARENTAL_CONTROL.isActive(getActivity())) ? R.string.parentalcontrol_toast_turn_off_parental_control_first : R.string.unable_toggle_browser_safety_during_installation)) {
            return;
        }
        int viewId = v.getId();
        // Browser rows without a launch intent also arrive here. Only the action button's id is
        // acted on.
        if (viewId == actionButton.getId()) {
            // Disable further attempts.
            actionButton.setEnabled(false);
            // Turn SafeBrowsing ON or OFF.
            boolean enabled = !Feature.BROWSING_PROTECTION.isActive(getActivity());
            // Toggles the feature to the opposite of its current state. The button stays disabled
            // until handleMessage gets MSG_REFRESH_ENABLED.
            RuntimeEngine.getInstance().postFeatureChange(Feature.BROWSING_PROTECTION.ordinal(), enabled);
            // SafeBrowsing is reset only when turning on, never when turning off.
            if (enabled) {
                // Reset SafeBrowsing.
                RuntimeEngine.getInstance().resetSafeBrowsing();
            }
        }
    }

    @Override
    protected final ClickableSpan createClickableSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                UiHelper.openQuickTips(hostActivity, 0, null);
            }
        };
    }

    /**
     * Refresh UI.
     */
    private void refreshState() {
        Resources res = getResources();
        // Check if SafeBrowsing or parental control is active
        if (Feature.BROWSING_PROTECTION.isActive(getActivity()) || Feature.PARENTAL_CONTROL.isActive(getActivity())) {
            // Set turn SafeBrowsing OFF button.
            statusIcon.setImageResource(R.drawable.icon_safe_browser_enabled);
            titleView.setText(res.getString(R.string.web_status_on));
            titleView.setTextColor(getResources().getColor(R.color.status_enabled));
            actionButton.setText(R.string.turn_off);

            // Refresh state in list.
            browserSection.setVisibility(View.VISIBLE);
            // The list is rebuilt on every refresh. removeAllViews inside keeps repeated refreshes
            // from adding duplicate rows.
            populateBrowserList();
        } else {
            // Set turn SafeBrowsing ON button.
            statusIcon.setImageResource(R.drawable.icon_safe_browser_disabled);
            titleView.setText(res.getString(R.string.web_status_off));
            titleView.setTextColor(getResources().getColor(R.color.status_disabled));
            actionButton.setText(R.string.turn_on);

            browserSection.setVisibility(View.GONE);
        }

        // Update button based on feature availability.
        boolean editable = !Feature.PARENTAL_CONTROL.isActive(getActivity().getApplicationContext()) && ApplicationSettings.getInstance().readSetting(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION);
        // The button is editable only while parental control is off and ENABLE_BROWSING_PROTECTION
        // reads true.
        actionButton.setEditable(editable);
    }

    @Override
    public final void onSettingChanged(Key key) {
        // DOLPHIN_ADDON_ENABLED is watched because it changes the browser list; all other keys are
        // ignored.
        if (key == Key.ENABLE_BROWSING_PROTECTION || key == Key.DOLPHIN_ADDON_ENABLED) {
            handler.sendEmptyMessage(MSG_REFRESH_ENABLED);
        }
    }

    /**
     * Callback used to receive updates from SafeBrowsingService.
     */
    private final ISafeBrowsingServiceCallback.Stub callback = new ISafeBrowsingServiceCallback.Stub() {
        /**
         * Send SafeBrowsing state to the UI thread.
         *
         * @param state Current state indicating whether SafeBrowsing is enabled or not.
         * @param pages Number of scanned pages.
         */
        @Override
        public final void onStatusChanged(int state, int pages) {
            // AIDL callbacks arrive on a binder thread, so views are changed only in
            // handleMessage. The message carries what 1, arg1 = state and arg2 = pages.
            handler.sendMessage(handler.obtainMessage(1, state, pages));
        }
    };

    /**
     * Proxy to the service.
     */
    private ISafeBrowsingService browsingService = null;

    /**
     * Connection to the SafeBrowsingService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This ignores a connection that completes after onDestroy has already reset serviceBound.
            if (!serviceBound) {
                return;
            }

            // Get service interface.
            browsingService = ISafeBrowsingService.Stub.asInterface(service);

            // Register callback with the service.
            try {
                // A RemoteException leaves the callback unregistered, but the refresh below still
                // runs. onServiceConnected runs on the main thread, so views can be touched
                // directly.
                browsingService.registerCallback(callback);
            } catch (RemoteException e) {
            }
            // Refresh UI.
            refreshState();
        }

        // Clearing browsingService makes populateBrowserList fall back to an empty list.
        // serviceBound stays true, so onDestroy still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Set service interface as unavailable.
            browsingService = null;
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        boolean processed = true;
        switch (msg.what) {
            // This is where handleMessage re-enables the button that onClick disabled.
            case MSG_REFRESH_ENABLED:
                // Enable button which could have been disabled by onClick().
                actionButton.setEnabled(true);
                // Refresh UI.
                refreshState();
                break;
            case 1:
                // Status update from SafeBrowsingService.
                // Return if service is not bound to the fragment.
                if (serviceBound == false) {
                    // Drops status updates that were queued before the service was unbound.
                    break;
                }
                // Obtain current status.
                protectionState = msg.arg1;
                pageCount = msg.arg2;
                // Enable/disable item.
                if (null != browserItemView) {
                    TextView tw = (TextView) browserItemView.findViewById(R.id.safe_browser_browser_name);
                    if (protectionState == stateDisabled) {
                        // For label "Browser" and 12 pages, this shows "Browser [<scanned_pages
                        // text>  12]" with the row disabled.
                        tw.setText(String.format(browserLabel + " [%s  %d]", getActivity().getResources().getString(R.string.scanned_pages), pageCount));
                        browserItemView.setEnabled(false);
                        tw.setTextColor(getActivity().getResources().getColor(R.color.disabled_item));
                    } else {
                        tw.setText(browserLabel);
                        browserItemView.setEnabled(true);
                        tw.setTextColor(getActivity().getResources().getColor(R.color.default_text_color));
                    }
                }
                break;
            case 2: {
                Toast.makeText(getActivity(), R.string.unable_toggle_browser_safety_initial_activation, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                // Returning false leaves unknown codes unhandled.
                processed = false;
        }
        return processed;
    }

    @Override
    public final void onSettingChanged(SettingChangedInfo settingChangedInfo) {
        // Other parental control keys do not change this view.
        if (settingChangedInfo.key == ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED) {
            handler.sendEmptyMessage(MSG_REFRESH_ENABLED);
        }
    }

}
