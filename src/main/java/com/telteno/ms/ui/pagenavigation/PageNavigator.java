/*
 * Keeps the main pages, each tied to a Fragment class and a warning level. It shows the current
 * page's fragment in the main activity container and notifies registered listeners of changes.
 * navigateTo checks whether a page is enabled, refreshes the anti-virus fragment class from the
 * scan state, and replaces the fragment only when something changed. It then posts a message so
 * listeners hear of the selection after the call returns. setWarningLevel stores a level at once
 * and posts its own message carrying ordinals. The static isPageEnabled check has a light mode,
 * used to decide whether a page shows, and a full subscription mode; the grid and menu managers
 * share it.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.telteno.antitheft.DeviceAdministrator;
import com.telteno.common.BuildConfiguration;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.SubscriptionManager;
import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.AntiTheftFragment;
import com.telteno.ms.ui.AntiVirusFragmentIdle;
import com.telteno.ms.ui.AppPrivacyFragment;
import com.telteno.ms.ui.FinderFragment;
import com.telteno.ms.ui.HomeFragment;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.MoreFragment;
import com.telteno.ms.ui.ParentalControlFragment;
import com.telteno.ms.ui.SafeBrowserFragment;
import com.telteno.ms.ui.SafeContactsFragment;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.UpgradeFragment;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

public class PageNavigator implements IPageNavigator, Handler.Callback {
    /**
     * Set only by showFragment and read by the grid and menu when refreshing the safe-home feature
     * view.
     */
    public Fragment currentFragment;
    private final FragmentManager fragmentManager;
    /**
     * Pages without a fragment of their own (safe home, statistics and uninstall) have no entry;
     * getWarningLevel answers for them without a lookup.
     */
    public final Hashtable<PageType, PageItem> pageItems;
    /**
     * Keyed by listener class name. ConcurrentHashMap iterators tolerate listeners being added or
     * removed while a message is being dispatched.
     */
    final ConcurrentHashMap<String, OnPageChangedListener> listeners;

    /**
     * Built without a Looper argument, so messages are handled on the thread that constructed the
     * navigator.
     */
    private final Handler handler;

    public IPageNavigator.PageType currentPage;

    public PageNavigator(MainActivity mainActivity) {
        this.fragmentManager = mainActivity.getSupportFragmentManager();
        this.pageItems = new Hashtable<PageType, PageItem>();
        this.listeners = new ConcurrentHashMap<String, OnPageChangedListener>(3);
        this.handler = new Handler(this);

        PageItem pageItem = new PageItem(PageType.HOME, HomeFragment.class);
        this.pageItems.put(pageItem.pageType, pageItem);
        pageItem = new PageItem(PageType.ANTI_VIRUS, AntiVirusFragmentIdle.class);
        this.pageItems.put(pageItem.pageType, pageItem);

        pageItem = new PageItem(PageType.ANTI_THEFT, AntiTheftFragment.class);
        this.pageItems.put(pageItem.pageType, pageItem);

        pageItem = new PageItem(PageType.FINDER, FinderFragment.class);
        this.pageItems.put(pageItem.pageType, pageItem);

        pageItem = new PageItem(PageType.APPLICATION_PRIVACY, AppPrivacyFragment.class);
        this.pageItems.put(pageItem.pageType, pageItem);

        pageItem = new PageItem(PageType.PARENTAL_CONTROL, ParentalControlFragment.class);
        this.pageItems.put(pageItem.pageType, pageItem);

        pageItem = new PageItem(PageType.SAFE_BROWSER, SafeBrowserFragment.class);
        this.pageItems.put(pageItem.pageType, pageItem);

        pageItem = new PageItem(PageType.CALL_BLOCKER, SafeContactsFragment.class);
        this.pageItems.put(pageItem.pageType, pageItem);

        pageItem = new PageItem(PageType.SUBSCRIBE, UpgradeFragment.class);
        this.pageItems.put(pageItem.pageType, pageItem);

        pageItem = new PageItem(PageType.MORE, MoreFragment.class);
        this.pageItems.put(pageItem.pageType, pageItem);

        this.currentPage = PageType.HOME;
        // currentFragment is still null, so this always shows HOME. The selection message is only
        // queued, so listeners registered before it is handled still receive it.
        navigateTo(this.currentPage, null);
    }

    /**
     * fragmentClass is mutable because navigateTo swaps the anti-virus fragment class; the warning
     * level starts at NONE.
     */
    public class PageItem {
        PageType pageType;
        public Class<? extends Fragment> fragmentClass;
        PageWarningLevel warningLevel;

        public PageItem(PageType type, Class c) {
            this.pageType = type;
            this.fragmentClass = c;
            this.warningLevel = PageWarningLevel.NONE;
        }
    }

    /**
     * The light flag matters only for the seven feature pages: light asks whether the feature is
     * enabled, and full asks whether the subscription offering allows it. Any page type without a
     * case, such as ABOUT, falls through to false.
     */
    public static boolean isPageEnabled(ContextWrapper context, PageType pageType, boolean light) {
        switch (pageType) {
            case UNINSTALL:
                // Uninstall appears only while device admin is active and valid and the effective
                // subscription status is Expired.
                return
                    DeviceAdministrator.getInstance().isAdminActiveAndValid() &&
                    UiHelper.getEffectiveStatus() == ExpirationInfo.Status.Expired;
            case STATISTICS:
                return context.getResources().getBoolean(R.bool.statistics_page_enabled);
            case SAFE_HOME:
                // Safe home needs a promo subscription id configured in resources and a build not
                // limited to activation codes.
                boolean promoOK = !BuildConfiguration.getInstance().resources.getString(R.string.safe_home_promo_subscription_id).isEmpty();
                return promoOK && !BuildConfiguration.getInstance().hasActivationCodeOnly();
            case HOME:
            case MORE:
                return true;

            case SUBSCRIBE: {
                ExpirationInfo expiration = SubscriptionManager.getInstance().getExpirationInfo();
                ServiceState state = SubscriptionManager.getInstance().getServiceState();
                return BuildConfiguration.getInstance().isFeatureAllowed(expiration, state);
            }

            case ANTI_VIRUS: {
                return light ? Feature.ANTI_VIRUS.isEnabled(context) :
                               Feature.Offering.fromSubscription().allows(context, Feature.ANTI_VIRUS);
            }
            case ANTI_THEFT: {
                return light ? Feature.ANTI_THEFT.isEnabled(context) :
                               Feature.Offering.fromSubscription().allows(context, Feature.ANTI_THEFT);
            }
            case FINDER: {
                return light ? Feature.FINDER.isEnabled(context) :
                               Feature.Offering.fromSubscription().allows(context, Feature.FINDER);
            }
            case APPLICATION_PRIVACY: {
                return light ? Feature.APPLICATION_PRIVACY.isEnabled(context) :
                               Feature.Offering.fromSubscription().allows(context, Feature.APPLICATION_PRIVACY);
            }
            case PARENTAL_CONTROL: {
                return light ? Feature.PARENTAL_CONTROL.isEnabled(context) :
                               Feature.Offering.fromSubscription().allows(context, Feature.PARENTAL_CONTROL);
            }
            case SAFE_BROWSER: {
                return light ? Feature.BROWSING_PROTECTION.isEnabled(context) :
                               Feature.Offering.fromSubscription().allows(context, Feature.BROWSING_PROTECTION);
            }
            case CALL_BLOCKER: {
                return light ? Feature.CALL_BLOCKER.isEnabled(context) :
                               Feature.Offering.fromSubscription().allows(context, Feature.CALL_BLOCKER);
            }
        }
        return false;
    }

    public final void navigateTo(PageType pageType, String newCreatedTag) {
        // A page failing the light check is ignored silently, and no listener is notified.
        if (!isPageEnabled(MobileSecurityApplication.getInstance(), pageType, true)) {
            return;
        }
        // The anti-virus page's fragment class depends on the current scan state
        PageItem pageItem = this.pageItems.get(pageType);
        boolean update = false;
        if (pageType == PageType.ANTI_VIRUS) {
            // Classes are compared by name. When the scan state now calls for another fragment
            // class, the anti-virus page is rebuilt even if it is already current; for example, an
            // idle anti-virus page is replaced when a scan starts.
            Class<? extends Fragment> newClass = RuntimeEngine.getInstance().getScanStateHandler().getCurrentFragmentClass();
            update = !pageItem.fragmentClass.getName().equals(newClass.getName());
            pageItem.fragmentClass = newClass;
        }
        // Otherwise the fragment is replaced only when none exists yet or the page changes. A
        // repeated tap on the current page does nothing, and its tag is then never delivered.
        update |= (this.currentFragment == null || this.currentPage != pageType);
        if (!update) {
            return;
        }
        // If instantiation throws, showFragment returns unchanged, yet currentPage still updates
        // and listeners are still notified.
        showFragment(pageItem.fragmentClass, newCreatedTag);
        this.currentPage = pageType;
        this.handler.sendEmptyMessage(WHAT_PAGE_SELECTED);
    }

    /**
     * The level is stored at once, so getWarningLevel sees it immediately, while listeners get it
     * later through the handler. The page must have an entry in pageItems.
     */
    public final void setWarningLevel(PageType pageType, PageWarningLevel level) {
        PageItem pageItem = this.pageItems.get(pageType);
        pageItem.warningLevel = level;
        Message msg = this.handler.obtainMessage(WHAT_LEVEL_CHANGED, pageType.ordinal(), level.ordinal());
        this.handler.sendMessage(msg);
    }

    /**
     * Safe home, statistics and uninstall have no page entry and always report NONE.
     */
    public final PageWarningLevel getWarningLevel(PageType pageType) {
        if (PageType.SAFE_HOME == pageType || PageType.STATISTICS == pageType || PageType.UNINSTALL == pageType)
            return PageWarningLevel.NONE;
        PageItem pageItem = this.pageItems.get(pageType);
        return pageItem.warningLevel;
    }

    /**
     * handleMessage switches on these two codes, so they must stay distinct.
     */
    private static final int WHAT_PAGE_SELECTED = 28;
    private static final int WHAT_LEVEL_CHANGED = 30;

    @Override
    public boolean handleMessage(Message msg) {
        // The selected page is read when the message is handled, not when it was posted. After
        // navigating to A and then B in one turn, both queued messages report B.
        switch (msg.what) {
            case WHAT_PAGE_SELECTED:
                for (String listenerKey : this.listeners.keySet()) {
                    OnPageChangedListener listener = listeners.get(listenerKey);
                    listener.onPageSelected(this.currentPage);
                }
                return true;

            case WHAT_LEVEL_CHANGED:
                // The ordinals packed in setWarningLevel are turned back into enum values here.
                PageType pageType = PageType.values()[msg.arg1];
                PageWarningLevel level = PageWarningLevel.values()[msg.arg2];
                for (String listenerKey : this.listeners.keySet()) {
                    OnPageChangedListener listener = listeners.get(listenerKey);
                    listener.onWarningLevelChanged(pageType, level);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Both callbacks run on the navigator's handler thread, after the navigating or level-setting
     * call has returned.
     */
    public interface OnPageChangedListener {
        void onPageSelected(IPageNavigator.PageType pageType);
        void onWarningLevelChanged(IPageNavigator.PageType pageType, PageWarningLevel warningLevel);
    }

    /**
     * Any level other than NONE shows a badge on the grid tile and a status mark on the menu item.
     */
    public enum PageWarningLevel {
        NONE,
        MEDIUM,
        HIGH,
    }

    /**
     * Creates the fragment through its public no-argument constructor. A non-null tag is stored as
     * a true boolean argument the fragment can check. Any exception leaves the displayed fragment
     * and currentFragment untouched.
     */
    public final void showFragment(Class<? extends Fragment> fragmentClass, String newCreatedTag) {
        Fragment f;
        try {
            f = fragmentClass.newInstance();

            if (newCreatedTag != null) {
                Bundle args = new Bundle();
                args.putBoolean(newCreatedTag, true);
                f.setArguments(args);
            }
        } catch (Exception e) {
            return;
        }

        // commit only schedules the replacement, but currentFragment points to the new instance
        // right away.
        this.fragmentManager.beginTransaction().replace(R.id.activity_main_container, f).commit();
        this.currentFragment = f;
    }

}
