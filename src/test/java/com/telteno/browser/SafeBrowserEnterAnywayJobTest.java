package com.telteno.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import com.telteno.ms.reputation.ReputationWiring;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the block page's "enter anyway" link loads the blocked page, and this time it is let through.
 * (Its own class: the program's singletons would carry one test's state into the next.)
 */
@RunWith(RobolectricTestRunner.class)
public class SafeBrowserEnterAnywayJobTest {
	@Rule
	public final ReputationWiring wiring = new ReputationWiring();
	private BrowserActivity browser;

	@Before
	public void setUp() throws Exception {
		browser = SafeBrowserJobTest.openBrowser();
	}

	@Test
	public void enterAnywayLoadsTheBlockedPage() throws Exception {
		String blockPage = SafeBrowserJobTest.fetch(browser, "http://harmful.example/offer");
		int at = blockPage.indexOf("http://urltoenteranyway/#");
		String link = blockPage.substring(at, blockPage.indexOf('"', at));
		WebViewClient client = shadowOf(browser.getTab().webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(browser.getTab().webView, link));
		ReputationWiring.settle();
		// the page is loaded again, and this time let through
		assertNull(SafeBrowserJobTest.fetch(browser, "http://harmful.example/offer"));
		assertEquals("http://harmful.example/offer", browser.getTab().getUrl());
	}
}
