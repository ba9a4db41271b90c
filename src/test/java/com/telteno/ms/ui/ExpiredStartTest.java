package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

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

/**
 * A seeded subscription whose expiry date has passed: the main screen sends a feature the licence
 * no longer allows to the expired flow, which in this build without a login portal is the upgrade
 * page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpiredStartTest {

    @Test
    public void aFeatureTileOfAnExpiredSubscriptionOpensTheUpgradePage() throws Exception {
        LicenceSeed.store(RuntimeEnvironment.getApplication(), ServiceState.Valid, LicenceSeed.inDays(-2));
        Screens.settle();

        Chain chain = Chain.fromLauncher("expired");
        MainActivity main = (MainActivity) chain.current;
        View antiVirusTile = ((ViewGroup) main.findViewById(R.id.home_grid)).findViewWithTag("GRID_ITEM_TAG_ANTI_VIRUS");
        antiVirusTile.performClick();
        Intent expired = shadowOf(chain.app).getNextStartedActivity();
        assertTrue(expired.getBooleanExtra("show_forced", false));
        chain.controller.newIntent(expired);
        Screens.settle();
        assertEquals(PageType.SUBSCRIBE, main.pageNavigator.currentPage);
        assertNull(shadowOf(chain.app).getNextStartedActivity());
        Screens.save(main, "expired-upgrade");
    }
}
