package com.telteno.ms.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.reputation.OrspCommon.OrspCategory;
import com.telteno.parentalcontrol.ParentalControlSettings;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Vector;

/**
 * Web categories: a checked row is an allowed category (stored 1); the unchecked ones are the
 * codes the URL reputation rules block (getCategoryNamesWithValue0).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebCategoriesJobTest {

    @Test
    public void chosenWebCategoriesAreSavedAndTheRestAreTheBlockedCodes() throws Exception {
        PcSeed.enable();
        ParentalControlWebCategoriesActivity screen =
                Robolectric.buildActivity(ParentalControlWebCategoriesActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.web_category_list);
        ParentalControlSettings settings = ParentalControlSettings.getInstance();
        assertTrue(settings.getCategoryNamesWithValue0().contains(OrspCategory.ADULT.code));

        // rows: 0 adult ... 10 shopping (with auctions)
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(10), 10, 10);
        Screens.save(screen, "pc-web-categories");
        Vector<String> blocked = settings.getCategoryNamesWithValue0();
        assertFalse(blocked.contains(OrspCategory.ADULT.code));
        assertFalse(blocked.contains(OrspCategory.SHOPPING.code));
        assertFalse(blocked.contains(OrspCategory.AUCTIONS.code));
        assertTrue(blocked.contains(OrspCategory.GAMBLING.code));
        assertTrue(settings.getCategoryMap().get(OrspCategory.ADULT.code));

        // a second click blocks again
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(settings.getCategoryNamesWithValue0().contains(OrspCategory.ADULT.code));
        assertFalse(settings.getCategoryMap().get(OrspCategory.ADULT.code));
    }
}
