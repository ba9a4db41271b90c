/*
 * Browser addon that asks a reputation service about each URL reported to its page listener.
 * Depending on the answer, it either shows a locally built block page in that view or passes the
 * URL back to the view. The listener first handles links from the block page, then lets through
 * once any URL this service loaded itself, and only then requests a reputation and records the URL
 * as pending for the view. Responses act only while that pending URL still matches. pageUrls,
 * ignoredUrls and blockedPages hold this state, reset clears it, and the addon bar badge follows
 * the browsing protection state.
 */
package com.telteno.ms.dolphin;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.RemoteException;

import com.mimeren.browser.addons.AddonBarAction;
import com.mimeren.browser.addons.AddonService;
import com.mimeren.browser.addons.Browser;
import com.mimeren.browser.addons.IWebView;
import com.mimeren.browser.addons.OnClickListener;
import com.mimeren.browser.addons.WebViews;
import com.mimeren.browser.addons.Window;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.SubscriptionManager;
import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.reputation.RequestResponse;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettingsNotifier;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.FsmsToastBanking;
import com.telteno.ms.ui.MainActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MsAddonService extends AddonService implements
        WebViews.PageListener, Window.Listener, ApplicationSettingsNotifier.OnSettingsChangedListener,
        OnClickListener, AddonReputationRequester.ReputationListener {

    private static final int STATE_ENABLED = 0;
    private static final int STATE_DISABLED = 1;
    private static final int STATE_ENABLED_BUT_SETTING_OFF = 2;

    /**
     * -1 matches no state, so the first updateBadge after attach or reset always draws.
     */
    private int badgeState = -1;
    private AddonReputationRequester reputationRequester;
    private int tabId = -1;
    /**
     * View id to the URL awaiting a reputation answer; loadOriginalPage acts only on a response
     * for the URL stored here.
     */
    private final HashMap pageUrls = new HashMap();
    private final HashSet ignoredUrls = new HashSet();
    private String lastUrl = "";

    /**
     * View id to the URL whose block page that view shows; read by the enter link and on rotation.
     */
    private final HashMap blockedPages = new HashMap();

    @Override
    public void onDestroy() {
        reset();
        super.onDestroy();
    }

    /**
     * tabId is set before updateBadge, which uses ˊ(tabId) for the addon bar. The addon-enabled
     * setting is written before the settings listener is added.
     */
    @Override
    protected final synchronized void ˊ(Browser browser) {
        try {
            // Lets the RemoteException handler compile for calls that do not declare it
            if (false) {
                throw (RemoteException) null;
            }
            tabId = browser.getBrowserId();
            updateBadge();

            browser.addonBarAction.ˊ(this);
            browser.windowExtension.ˊ(this);
            browser.webViewsExtension.ˋ(this);

            reputationRequester = new AddonReputationRequester(this);

            ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.DOLPHIN_ADDON_ENABLED, true);
            ApplicationSettingsNotifier.getInstance().addListener(this); // Listen for settings changes
        } catch (RemoteException e) { /* Ignore */ }
    }

    /**
     * Sends the new orientation to every view still showing a block page, using the same l/p
     * letters buildPage uses; a null web view is skipped.
     */
    @Override
    public synchronized void onConfigurationChanged(Configuration newConfig) {
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        for (Integer viewId : (Set<Integer>) blockedPages.keySet()) {
            try {
                IWebView wv = ˊ(tabId).webViewsExtension.ˊ(viewId);
                if (wv != null) {
                    String orientationString = isLandscape ? "l" : "p";
                    wv.ˊ(String.format("javascript:setOrientation('%s');", orientationString));
                }
            } catch (RemoteException e) { /* Ignore */ }
        }
    }

    @Override
    protected final void ˊ() {
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.DOLPHIN_ADDON_ENABLED, false);
        reset();
    }

    @Override
    public final void ˎ() {
        updateBadge();
    }

    /**
     * A reputation request is made only when the URL is neither a block page link nor one this
     * service loaded. If the requester returns true and the URL differs from the view's ͺ() value,
     * ˊ() is called on the view and the URL is stored as pending.
     */
    @Override
    public final synchronized void ˊ(IWebView webView, String url) {
        try
        {
            if (consumeBlockedNavigation(webView, url))
                return;

            int viewId = webView.ˑ();

            // URLs loaded by this service are let through once
            if (ignoredUrls.remove(url))
            {
                return;
            }


            if (reputationRequester != null && reputationRequester.requestReputation(viewId, url)) {
                if (!url.equals(webView.ͺ())) {
                    webView.ˊ();
                    pageUrls.put(viewId, url);
                }
            }
        }
        catch (RemoteException e)
        {
            // Ignore
        }
    }

    private boolean consumeBlockedNavigation(IWebView webView, String url) throws RemoteException {
        try
        {
            String urlTail = url.substring(url.lastIndexOf("/") + 1);
            boolean back = false;
            // back is assigned only when the tail does not start with enter, since || skips its
            // right side after a true left side.
            if (urlTail.startsWith("enter") || (back = urlTail.startsWith("back")))
            {
                int viewId = Integer.parseInt(url.substring(url.lastIndexOf("#") + 1));
                if (viewId == webView.ˑ() && url.startsWith("http://blockpage/")) {
                    webView.ˊ();

                    String blockedUrl = null;
                    if (!back && (blockedUrl = (String) blockedPages.remove(viewId)) != null) {
                        ignoredUrls.add(blockedUrl);
                        webView.ˏ();
                    } else {
                        webView.ˋ(-2);
                    }

                    return true;
                }
            }
        }
        catch (IndexOutOfBoundsException e) { /* Ignore */ }
        catch (NumberFormatException e) { /* Ignore */ }
        return false;
    }

    @Override
    public final void onSettingChanged(ApplicationSettings.Key key)
    {
        if (key == ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION) {
            updateBadge();
        }
    }

    /**
     * badgeState returns to -1 so the next updateBadge redraws. tabId is cleared before the
     * browser calls, so a second reset skips them.
     */
    private synchronized void reset()
    {
        ApplicationSettingsNotifier.getInstance().removeListener(this); // Stop listening for settings changes
        if (reputationRequester != null) {
            reputationRequester.release();
            reputationRequester = null;
        }
        badgeState = -1;
        pageUrls.clear();
        ignoredUrls.clear();
        blockedPages.clear();

        if(tabId != -1) {
            Browser browser = ˊ(tabId);
            tabId = -1;
            if (browser != null) {
                try {
                    // Lets the RemoteException handler compile for calls that do not declare it
                    if (false) {
                        throw (RemoteException) null;
                    }
                    browser.webViewsExtension.ˊ(this);
                    browser.windowExtension.ˋ(this);
                } catch (RemoteException e) { /* Ignore */ }
            }
        }
    }

    /**
     * Returns null when the two bitmaps differ in size, and updateBadge then uses the plain base
     * badge.
     */
    private static Bitmap overlayIcon(Resources resources, int overlayResId) {
        Bitmap bitmapMS = BitmapFactory.decodeResource(resources, R.drawable.ic_addon_badge_base);
        Bitmap bitmapExtra = BitmapFactory.decodeResource(resources, overlayResId);
        if( bitmapMS.getHeight() == bitmapExtra.getHeight() &&
            bitmapMS.getWidth() == bitmapExtra.getWidth() )
        {
            Bitmap dest = Bitmap.createBitmap(bitmapMS.getWidth(),
                                              bitmapMS.getHeight(),
                                              bitmapMS.getConfig());
            Canvas canvas = new Canvas(dest);
            canvas.drawBitmap(bitmapMS, new Matrix(), null);
            canvas.drawBitmap(bitmapExtra, 0f, 0f, null);
            return dest;
        }
        return null;
    }

    /**
     * The state is ENABLED when the browsing protection feature is active. Otherwise it is
     * ENABLED_BUT_SETTING_OFF if the subscription status is not NotActivated and
     * isProtectionEnabled() is true, else DISABLED. The bar is redrawn only when this differs from
     * badgeState.
     */
    private void updateBadge() {
        int tmpBadgeState = STATE_ENABLED;
        if (!Feature.BROWSING_PROTECTION.isActive(this)) {
            if (SubscriptionManager.getInstance().getExpirationInfo().status != ExpirationInfo.Status.NotActivated
                    && ApplicationSettings.getInstance().isProtectionEnabled()) {
                tmpBadgeState = STATE_ENABLED_BUT_SETTING_OFF;
            } else {
                tmpBadgeState = STATE_DISABLED;
            }
        }

        try {
            // Lets the RemoteException handler compile for calls that do not declare it
            if (false) {
                throw (RemoteException) null;
            }
            if (badgeState != tmpBadgeState) {
                badgeState = tmpBadgeState;
                Bitmap bitmap = null;

                switch (badgeState) {
                    case STATE_ENABLED_BUT_SETTING_OFF:
                        bitmap = overlayIcon(getResources(), R.drawable.ic_addon_overlay_setting_off);
                        break;
                    case STATE_DISABLED:
                        bitmap = overlayIcon(getResources(), R.drawable.ic_addon_overlay_disabled);
                        break;
                    case STATE_ENABLED:
                    default:
                        break;
                }

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_addon_badge_base);
                }

                AddonBarAction addonBarAction = ˊ(tabId).addonBarAction;
                addonBarAction.ˊ(bitmap);
                addonBarAction.ˊ();
            }
        } catch (RemoteException e) { /* Ignore */ }
    }

    /**
     * NEW_TASK is required to start an activity from a Service context; the intent_show_sb extra
     * is set for MainActivity.
     */
    @Override
    public final void ˋ() {
        Intent launchFsms = new Intent(getApplicationContext(), MainActivity.class);
        launchFsms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchFsms.putExtra("intent_show_sb", true);
        startActivity(launchFsms);
    }

    /**
     * With status 0, categories 4 to 7 go through loadOriginalPage and all others get the block
     * page; a nonzero status also goes through loadOriginalPage. Only category 7 with a redirect
     * URL and a successful pass-back can show the FsmsToastBanking toast, and every other path
     * clears lastUrl.
     */
    @Override
    public final void onReputationResponse(RequestResponse response, int viewId) {
        if (response.status == 0) {
            if (response.category != 4 && response.category != 5
                    && response.category != 6 && response.category != 7) {
                showBlockPage(viewId, response.url);
            } else if (loadOriginalPage(viewId, response.url)
                       && response.status == 0
                       && response.redirectUrl != null
                       && response.category == 7) {

                // Two such responses with redirect R show one toast; any other outcome in between
                // clears lastUrl, so the next R shows it again.
                if (!lastUrl.equals(response.redirectUrl)) {
                    new FsmsToastBanking().show();
                    TrackingHelper.getInstance().trackEvent(11, "safebankingtoast", "plugin_dolphin");
                }
                lastUrl = response.redirectUrl;
                return;
            }
            lastUrl = "";
            return;
        }
        loadOriginalPage(viewId, response.url);
        lastUrl = "";
    }

    /**
     * Drops stale answers: if the view is missing or its pending URL is no longer tempUrl, nothing
     * happens and false is returned. Otherwise the pending and blocked entries are cleared, and
     * tempUrl goes into ignoredUrls before ˊ(tempUrl), so the next page event for that URL skips
     * the reputation request.
     */
    private synchronized boolean loadOriginalPage(int viewId, String tempUrl) {
        try {
            Browser browser = ˊ(tabId);
            if (browser != null && browser.webViewsExtension != null) {
                IWebView webView = browser.webViewsExtension.ˊ(viewId);

                if (tempUrl.equals(pageUrls.get(viewId)) && webView != null) {
                    blockedPages.remove(viewId);
                    pageUrls.remove(viewId);

                    ignoredUrls.add(tempUrl);
                    webView.ˊ(tempUrl);
                    return true;
                }
            }
        } catch(RemoteException e)
        {
            /* Ignore */
        }
        return false;
    }

    /**
     * viewId is written into the page, matching the id consumeBlockedNavigation checks in block
     * page links. tempUrl goes into ignoredUrls so its next page event is skipped, and into
     * blockedPages for the enter link and rotation.
     */
    private synchronized void showBlockPage(int viewId, String tempUrl)
    {
        TrackingHelper.getInstance().trackEvent(11, "malicious", "plugin_dolphin");
        try {
            Browser browser = ˊ(tabId);
            IWebView webView = browser.webViewsExtension.ˊ(viewId);
            if (webView != null) {
                String content = BlockPageUtility.buildPage(getApplicationContext(), tempUrl, viewId);
                webView.ˊ(tempUrl, content, null, "utf-8", tempUrl);
                ignoredUrls.add(tempUrl);
                blockedPages.put(viewId, tempUrl); // Block page shown in this view

            }
        } catch (RemoteException e) { /* Ignore */ }
    }
}
