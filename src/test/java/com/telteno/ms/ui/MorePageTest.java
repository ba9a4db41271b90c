package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Behind a valid licence (seeded by test code): quick tips and the tutorial show their pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MorePageTest extends MorePageHost {
    @Test
    public void quickTipsAndTutorialShowTheirPages() throws Exception {
        ArrayList<Integer> tips = new ArrayList<Integer>();
        tips.add(R.string.quick_tips_code_subs);
        Intent quickTips = new Intent(RuntimeEnvironment.getApplication(), QuickTipsActivity.class)
                .putExtra("com.telteno.fsms.QuickTipsType", 3).putIntegerArrayListExtra("com.telteno.fsms.QuickTipsSubscriptionTypes", tips);
        QuickTipsActivity page = Robolectric.buildActivity(QuickTipsActivity.class, quickTips).setup().get();
        assertEquals(page.getString(R.string.quickTipsSubscriptionSetHeader), ((TextView) page.findViewById(R.id.txtHeader)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.txtContent)).getText().toString().endsWith(page.getString(R.string.quick_tips_code_subs)));

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) tutorial.findViewById(R.id.webview);
        assertEquals("file:///android_asset/tutorial/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
    }
}
