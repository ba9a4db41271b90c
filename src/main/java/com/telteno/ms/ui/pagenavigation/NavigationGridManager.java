/*
 * Builds a grid of feature tiles inside a container view and routes taps on them to page
 * navigation, to other screens, or to the expired-subscription screen. The constructor fixes the
 * tile list, renders it with refreshItems, and then registers itself in the navigator's listener
 * map so that warning-level changes reach onWarningLevelChanged. Each rendered tile carries two
 * tags. The page ordinal is stored under an id key and read back by onClick. A string tag built
 * from the page type name lets the grid find the tile again when its warning badge must change.
 * refreshItems rebuilds every view from scratch, so calling it again reflects new subscription or
 * feature state.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.common.NotificationPendingIntent;
import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ms.ui.pagenavigation.PageNavigator.PageWarningLevel;

import java.util.ArrayList;

public class NavigationGridManager implements View.OnClickListener, PageNavigator.OnPageChangedListener {
    private final MainActivity activity;
    private final PageNavigator navigator;
    public final ViewGroup container;

    /**
     * Full tile list in display order; refreshItems decides which of these actually appear.
     */
    private final ArrayList<GridItem> gridItems;

    public NavigationGridManager(MainActivity activity, PageNavigator navigator, ViewGroup container) {
        this.activity = activity;
        this.navigator = navigator;
        this.container = container;

        this.gridItems = new ArrayList<GridItem>();
        Resources res = this.activity.getResources();
        // Only the safe-home label is passed through the line-break helper; the other labels are
        // used as the resources return them.
        this.gridItems.add(new GridItem(PageType.SAFE_HOME, R.drawable.ic_main_safehome_card, addLineBreakAfterWordNearestToHalf(res.getString(R.string.shared_labels_safe_home))));
        String label = res.getString(R.string.shared_labels_anti_virus);
        this.gridItems.add(new GridItem(PageType.ANTI_VIRUS, R.drawable.ic_main_antivirus_card, label));
        label = res.getString(R.string.shared_labels_anti_theft);
        this.gridItems.add(new GridItem(PageType.ANTI_THEFT, R.drawable.ic_main_antitheft_card, label));

        label = res.getString(R.string.shared_labels_finder);
        this.gridItems.add(new GridItem(PageType.FINDER, R.drawable.ic_main_finder_card, label));

        label = res.getString(R.string.shared_labels_app_privacy);
        this.gridItems.add(new GridItem(PageType.APPLICATION_PRIVACY, R.drawable.ic_main_apppriv_card, label));

        label = res.getString(R.string.shared_labels_parental_control);
        this.gridItems.add(new GridItem(PageType.PARENTAL_CONTROL, R.drawable.ic_main_parental_card, label));

        label = res.getString(R.string.shared_labels_call_blocker);
        this.gridItems.add(new GridItem(PageType.CALL_BLOCKER, R.drawable.ic_card_block, label));

        label = res.getString(R.string.shared_labels_safe_browser);
        this.gridItems.add(new GridItem(PageType.SAFE_BROWSER, R.drawable.ic_main_browsing_card, label));

        label = res.getString(R.string.shared_labels_statistics);
        this.gridItems.add(new GridItem(PageType.STATISTICS, R.drawable.ic_main_statistics_card, label));

        label = res.getString(R.string.shared_labels_subscribe);
        this.gridItems.add(new GridItem(PageType.SUBSCRIBE, R.drawable.ic_main_buy_card, label));

        label = res.getString(R.string.shared_actions_uninstall_short);
        this.gridItems.add(new GridItem(PageType.UNINSTALL, R.drawable.ic_uninstall_card, label));

        refreshItems();

        // The key is the class name, so a second instance of this class replaces the first in the
        // map instead of adding a listener.
        this.navigator.listeners.put(this.getClass().getName(), this);
    }

    // Splits a long label into two lines at the space nearest to its middle
    private static String addLineBreakAfterWordNearestToHalf(String text) {
        // Labels of 15 characters or fewer are returned unchanged. Example: "Protect your home
        // now" has length 21 and half 10. The last space before index 10 is at 7. The first space
        // from index 10 on is at 12. The after-distance is 2 and the before-distance is 3, so the
        // split falls at 12, giving "Protect your\nhome now".
        int length = text.length();
        if (length > 15) {
            int half = length / 2;
            int before = text.substring(0, half).lastIndexOf(' ');
            int after;
            if (text.substring(half, length).indexOf(' ') < 0) {
                after = -1;
            } else {
                after = half + text.substring(half, length).indexOf(' ');
            }
            // With no space on either side of the middle, the text is kept on one line.
            if (before >= 0 || after >= 0) {
                int distanceAfter = after - half;
                // The nearer space wins, and a tie goes to the space before the middle. A negative
                // distanceAfter means there is no space after the middle, so the earlier space is
                // used. The chosen space is replaced by the newline, because the second substring
                // starts one past it.
                if (distanceAfter < 0 || distanceAfter >= half - before) {
                    after = before;
                }
                text = text.substring(0, after) + "\n" + text.substring(after + 1, length);
            }
        }
        return text;
    }

    /**
     * Does nothing without a container; otherwise removes every view and adds one per visible
     * tile, so repeated calls never duplicate tiles.
     */
    public final void refreshItems() {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        for (GridItem item : this.gridItems) {
            // The light check decides whether a tile appears at all. The full check only dims it,
            // so a dimmed tile still takes taps, and onClick then opens the expired screen.
            if (PageNavigator.isPageEnabled(activity, item.pageType, true)) {
                boolean pageEnabled = PageNavigator.isPageEnabled(activity, item.pageType, false);
                GridItemView view = new GridItemView(activity);
                view.setDimmed(!pageEnabled);
                view.setItemImage(item.iconRes);
                view.setText(item.label);
                view.setOnClickListener(this);
                // onClick turns this ordinal back into a page type through PageType.values().
                view.setTag(R.id.gridItemNavigationId, item.pageType.ordinal());
                // This string must match the one built in onWarningLevelChanged, or badge updates
                // will not find the tile.
                view.setTag("GRID_ITEM_TAG_" + item.pageType.toString());
                // The badge shows for any level other than NONE, reading the level the navigator
                // has stored.
                view.setExclamationVisibility(navigator.getWarningLevel(item.pageType) != PageWarningLevel.NONE ? View.VISIBLE : View.GONE);
                container.addView(view);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on views without the ordinal tag are ignored.
        Integer t = (Integer)v.getTag(R.id.gridItemNavigationId);
        if (t == null)
            return;
        int pageOrdinal = t;
        PageType pageType = PageType.values()[pageOrdinal];
        // Reported with the tracking event; it becomes false only when the expired screen is
        // opened instead of a page.
        boolean closed = true;
        // Safe home, statistics and uninstall never navigate to their own page type. Uninstall
        // opens the MORE page with a tag that showFragment stores as a true boolean argument on
        // the new fragment.
        if (PageType.SAFE_HOME == pageType) {
            UiHelper.refreshFeatureView(navigator.currentFragment);
        } else if (PageType.STATISTICS == pageType) {
            UiHelper.openProtectionStatistics(false);
        } else if (PageType.UNINSTALL == pageType) {
            navigator.navigateTo(PageType.MORE, "morefragment.uninstall");
        } else if (PageNavigator.isPageEnabled(activity, pageType, false)) {
            navigator.navigateTo(pageType, null);
        } else {
            Intent i = NotificationPendingIntent.createExpiredIntent(activity);
            i.putExtra("show_forced", true);
            activity.startActivity(i);
            closed = false;
        }
        // Every tagged tap is tracked with the page ordinal and the closed flag.
        TrackingHelper.instance().trackEvent(35,
                pageOrdinal, closed);
    }

    /**
     * The grid keeps no selected tile, so a page change needs no action here.
     */
    @Override
    public final void onPageSelected(PageType pageType) {
    }

    @Override
    public final void onWarningLevelChanged(PageType pageType, PageWarningLevel warningLevel) {
        // Tiles that refreshItems left out are not found, and the change is then ignored; the next
        // refreshItems picks up the stored level instead.
        String tag = "GRID_ITEM_TAG_" + pageType.toString();
        GridItemView v = container == null ? null : (GridItemView)container.findViewWithTag(tag);
        if (v != null)
            v.setExclamationVisibility(warningLevel != PageWarningLevel.NONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Plain holder pairing a page type with its icon resource and display label.
     */
    final class GridItem {
        public GridItem(PageType pageType, int iconRes, String label) {
            this.pageType = pageType;
            this.iconRes = iconRes;
            this.label = label;
        }

        public PageType pageType;
        public int iconRes;
        public String label;
    }

}
