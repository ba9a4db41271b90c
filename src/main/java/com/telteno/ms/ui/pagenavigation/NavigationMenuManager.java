/*
 * Drives the side drawer menu by mapping fixed menu view ids to page types. It shows, hides or
 * dims each item according to the navigator's page checks, highlights the current page, and routes
 * taps. The constructor needs every mapped view in the activity layout. It wires click listeners,
 * refreshes, and highlights the navigator's current page, then registers in the navigator's
 * listener map. The navigator then calls onPageSelected, which closes the drawer and moves the
 * highlight, and onWarningLevelChanged, which sets an item's status mark. selectedId holds the
 * view id of the highlighted item, and tapping that item again only closes the drawer.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.telteno.common.NotificationPendingIntent;
import com.telteno.ms.R;
import com.telteno.ms.engine.SecurityCodeCache;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.MoreActivity;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ms.ui.pagenavigation.PageNavigator.PageWarningLevel;

public class NavigationMenuManager implements View.OnClickListener, PageNavigator.OnPageChangedListener, Handler.Callback {
    private final MainActivity activity;
    private final PageNavigator navigator;
    private final DrawerLayout drawer;
    private final View menuView;
    private final View separator;
    private final Handler handler;

    /**
     * Zero means nothing is highlighted yet; highlightItem tolerates finding no view for it.
     */
    private int selectedId = 0;
    /**
     * Keyed by view id; SparseArray keeps its keys in ascending order, so every loop over it
     * visits items by id value, not by insertion order.
     */
    private final SparseArray<PageType> pageTypesById = new SparseArray<>();

    public NavigationMenuManager(MainActivity activity, PageNavigator navigator) {
        this.activity = activity;
        this.navigator = navigator;
        this.drawer = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
        this.menuView = activity.findViewById(R.id.menu_view);
        this.separator = this.menuView.findViewById(R.id.safe_separator_about_version_layout);
        this.separator.setAlpha(.1f);
        View backgroundView = this.menuView.findViewById(R.id.menu_background);
        backgroundView.setAlpha(.1f);

        setupItems();
        refreshMenu();

        // The navigator starts on HOME, so the home item is normally highlighted first.
        highlightItem(navigator.currentPage);

        // Registered under the class name, so a newer instance replaces an older one in the map.
        this.navigator.listeners.put(this.getClass().getName(), this);
        this.handler = new Handler(this);
    }

    /**
     * Visibility follows the light page check and dimming follows the full check. The separator
     * shows only if some visible item has showExtra set.
     */
    public final void refreshMenu() {
        boolean subMenufound = false;
        for (int i = 0; i < pageTypesById.size(); ++i) {
            int id = pageTypesById.keyAt(i);
            MenuItemView menuItem = (MenuItemView) menuView.findViewById(id);
            PageType pageType = pageTypesById.get(id);
            if (PageNavigator.isPageEnabled(activity, pageType, true)) {
                menuItem.setVisibility(View.VISIBLE);
                if (menuItem.showExtra) {
                    subMenufound = true;
                }
                boolean featureEnabled = subscriptionsAllowed(pageType);
                menuItem.setDimmed(!featureEnabled);
                menuItem.requestLayout();
            } else {
                menuItem.setVisibility(View.GONE);
            }
        }
        this.separator.setVisibility(subMenufound ? View.VISIBLE : View.GONE);

        // The debug area's view must exist even when debug mode is off, because its visibility is
        // set unconditionally below.
        boolean showDebugArea = this.activity.getResources().getBoolean(R.bool.debug_mode);
        View debugArea = this.activity.findViewById(R.id.versionTextView);
        if (showDebugArea) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)debugArea.getLayoutParams();
            // Heights are zero before the first layout pass, so an early call always takes the
            // else branch.
            int debugAreaHeight = this.activity.findViewById(R.id.menu_content_area).getHeight();
            if (this.menuView.getHeight() > debugAreaHeight) {
                params.addRule(RelativeLayout.BELOW, R.id.safe_separator_menu);
                // Six dp, converted to pixels and negated; at a density of 2.0 this gives a top
                // margin of -12 px.
                float dp = 5 + 1;
                int marginPx = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                        this.activity.getResources().getDisplayMetrics());
                params.topMargin = marginPx;
            } else {
                // An anchor of 0 clears the BELOW rule, putting the debug area back in its default
                // position.
                params.addRule(RelativeLayout.BELOW, 0);
            }
            debugArea.setLayoutParams(params);
        }

        debugArea.setVisibility(showDebugArea ? View.VISIBLE : View.GONE);

        // Radial background for nav view
        final float width = this.menuView.getWidth();
        // Integer division of the height happens before the float conversion; a height of 1001
        // gives a centre and radius of 500.
        final float y = this.menuView.getHeight() / 2;
        final float radius = y;
        UiHelper.applyRadialGradientBackground(this.activity.getResources(), this.menuView, width, y, radius);
    }

    /**
     * Every mapped id must resolve to a MenuItemView in the menu; the header status image counts
     * as the SUBSCRIBE item.
     */
    private void setupItems() {
        pageTypesById.put(R.id.menu_item_home, PageType.HOME);
        pageTypesById.put(R.id.menu_item_safe_home, PageType.SAFE_HOME);
        pageTypesById.put(R.id.headerStatusImageView, PageType.SUBSCRIBE);
        pageTypesById.put(R.id.menu_item_anti_virus, PageType.ANTI_VIRUS);
        pageTypesById.put(R.id.menu_item_anti_theft, PageType.ANTI_THEFT);
        pageTypesById.put(R.id.menu_item_finder, PageType.FINDER);
        pageTypesById.put(R.id.menu_item_app_privacy, PageType.APPLICATION_PRIVACY);
        pageTypesById.put(R.id.menu_item_browsing, PageType.SAFE_BROWSER);
        pageTypesById.put(R.id.menu_item_parental_control, PageType.PARENTAL_CONTROL);
        pageTypesById.put(R.id.menu_item_call_blocker, PageType.CALL_BLOCKER);
        pageTypesById.put(R.id.menu_item_more, PageType.MORE);

        for (int i = 0; i < pageTypesById.size(); ++i) {
            final int id = pageTypesById.keyAt(i);
            MenuItemView menuItem = (MenuItemView) menuView.findViewById(id);
            menuItem.setOnClickListener(this);
        }
        // The about item gets a listener but stays out of the map, so refreshMenu, findMenuItem
        // and highlighting never touch it.
        MenuItemView aboutTelteNoItem = (MenuItemView) menuView.findViewById(R.id.telteno_ab_menu_item);
        aboutTelteNoItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tapping the already highlighted item only closes the drawer; nothing is tracked.
        int id = v.getId();
        if (id == selectedId) {
            if (this.drawer != null)
                this.drawer.closeDrawer(Gravity.LEFT);
        } else {
            int pageOrd = -1;
            boolean closed = true;
            // Safe home does not navigate, so the drawer is closed by a delayed message. Removing
            // pending messages first leaves at most one close queued after rapid taps.
            if (id == R.id.menu_item_safe_home) {
                UiHelper.refreshFeatureView(navigator.currentFragment);
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 200);
                pageOrd = PageType.SAFE_HOME.ordinal();
            } else if (id == R.id.telteno_ab_menu_item) {
                // The security code flag is cleared before MoreActivity starts with the about
                // view; CLEAR_TOP reuses an existing MoreActivity instance already on the back
                // stack.
                SecurityCodeCache.getInstance().codeRequired = false;
                Intent i = new Intent(activity, MoreActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("active_subview", R.layout.view_about);
                activity.startActivity(i);
                if (this.drawer != null)
                    this.drawer.closeDrawer(Gravity.LEFT);
                pageOrd = PageType.ABOUT.ordinal();
            } else  {
                // Other ids are looked up in the map. A permitted page is navigated to, and the
                // drawer then closes through onPageSelected when the navigator reports the change.
                PageType pageType = pageTypesById.get(id);
                if (subscriptionsAllowed(pageType)) {
                    navigator.navigateTo(pageType, null);
                } else {
                    Intent i = NotificationPendingIntent.createExpiredIntent(activity);
                    i.putExtra("show_forced", true);
                    activity.startActivity(i);
                    closed = false;
                }
                pageOrd = pageType.ordinal();
            }
            if (pageOrd != -1) {
                // Tracked with the page ordinal, including ABOUT for the about item, and whether a
                // page was opened rather than the expired screen.
                TrackingHelper.instance().trackEvent(36,
                        pageOrd, closed);
            }
        }
    }

    /**
     * Linear scan matching by value; returns the first item for the page type, or null when no
     * menu item maps to it.
     */
    private MenuItemView findMenuItem(PageType pageType) {
        for (int i = 0; i < pageTypesById.size(); ++i) {
            int id = pageTypesById.keyAt(i);
            if (pageTypesById.get(id) == pageType) {
                return (MenuItemView) menuView.findViewById(id);
            }
        }
        return null;
    }

    @Override
    public final void onPageSelected(PageType pageType) {
        // Called through the navigator's handler after navigateTo has replaced the fragment.
        if (this.drawer != null)
            this.drawer.closeDrawer(Gravity.LEFT);
        highlightItem(pageType);
    }

    @Override
    public final void onWarningLevelChanged(PageType pageType, PageWarningLevel warningLevel) {
        boolean hasWarning = warningLevel != PageWarningLevel.NONE;
        MenuItemView menuItem = findMenuItem(pageType);
        menuItem.setStatus(hasWarning);
    }

    /**
     * The old item is deselected before the new one is selected and its id recorded, so at most
     * one item shows as selected.
     */
    private void highlightItem(PageType pageType) {
        int oldId = selectedId;
        MenuItemView oldMenuItem = (MenuItemView) menuView.findViewById(oldId);
        if (oldMenuItem != null)
            oldMenuItem.setSelected(false);
        MenuItemView menuItem = findMenuItem(pageType);
        selectedId = menuItem.getId();
        menuItem.setSelected(true);
    }

    /**
     * The full subscription check, as opposed to the light check that only decides visibility.
     */
    private boolean subscriptionsAllowed(PageType pageType) {
        return PageNavigator.isPageEnabled(activity, pageType, false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 is the delayed drawer close posted by a safe-home tap; other codes are left
        // unhandled.
        switch (msg.what) {
            case 1:
                if (this.drawer != null)
                    this.drawer.closeDrawer(Gravity.LEFT);
                return true;
            default:
                return false;
        }
    }
}
