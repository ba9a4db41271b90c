package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.core.ExpirationInfo;
import com.telteno.core.SubscriptionManager;
import com.telteno.core.feature.Feature;
import com.telteno.ms.Chain;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * Behind the licence check: with a valid subscription (seeded by test code) the launcher opens the
 * main screen on the home page with its grid, and drawer entries open their pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicensedStartTest {

    @Test
    public void validSubscriptionOpensHomeWithGridAndDrawerEntriesOpenTheirPages() throws Exception {
        LicenceSeed.store(RuntimeEnvironment.getApplication(), ServiceState.Valid, LicenceSeed.inDays(300));
        Screens.settle();
        Chain chain = Chain.fromLauncher("licensed");
        assertEquals(Arrays.asList(LauncherActivity.class, MainActivity.class), chain.screens);
        MainActivity main = (MainActivity) chain.current;
        assertEquals(PageType.HOME, main.pageNavigator.currentPage);
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.home_grid);
        assertTrue(grid.getChildCount() > 0);

        // the parental-control page after the More page, whose billing fragment stays
        int[] entries = {R.id.menu_item_app_privacy, R.id.menu_item_more, R.id.menu_item_parental_control, R.id.menu_item_home};
        PageType[] pages = {PageType.APPLICATION_PRIVACY, PageType.MORE, PageType.PARENTAL_CONTROL, PageType.HOME};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            Screens.settle();
            assertEquals(pages[i], main.pageNavigator.currentPage);
            Screens.save(main, "licensed-page-" + pages[i]);
        }
    }
}
