package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.telteno.common.SubscriptionNumber;
import com.telteno.ms.R;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/**
 * Behind a valid licence (seeded by test code): the More page's sub views show the stored state, and About leads to the licence pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MorePageSubViewsTest extends MorePageHost {
    @Test
    public void subViewsShowTheStoredStateAndAboutLeadsToTheLicencePages() throws Exception {
        MoreActivity about = more(R.layout.view_about).get();
        List<String> texts = Screens.texts(about);
        assertTrue(texts.toString(), texts.contains("Subscription number: " + SubscriptionNumber.format("TEST-SEED-0001")));
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("Version: " + version, texts.get(0));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("Terms and conditions: http://127\\.0\\.0\\.1/\\S+")));
        about.findViewById(R.id.legal_button).performClick();
        Intent legal = shadowOf(about).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), legal.getComponent().getClassName());
        LegalActivity legalPage = Robolectric.buildActivity(LegalActivity.class, legal).setup().get();
        ShadowWebView.LoadDataWithBaseURL pages = shadowOf((android.webkit.WebView) legalPage.findViewById(R.id.legal_webview)).getLastLoadDataWithBaseURL();
        assertTrue(pages.data.contains("Apache License"));

        MoreActivity subscription = more(R.layout.view_subscription).get();
        String status = ((TextView) subscription.findViewById(R.id.subs_frame_status_ts)).getText().toString();
        assertTrue(status, status.matches("1[12][0-9] days left"));

        MoreActivity updates = more(R.layout.view_updates).get();
        String lastCheck = ((TextView) updates.findViewById(R.id.txt_check_description)).getText().toString();
        assertTrue(lastCheck, lastCheck.startsWith("Last check: ") && !lastCheck.endsWith("never"));
    }

}
