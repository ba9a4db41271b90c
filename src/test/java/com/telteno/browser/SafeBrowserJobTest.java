package com.telteno.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.telteno.ms.reputation.ReputationWiring;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

/**
 * Job: the safe browser checks each page it opens through the reputation service; harmful and
 * parental-control pages are answered with the block pages, others load, a banking site shows the
 * banking toast.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeBrowserJobTest {
	@Rule
	public final ReputationWiring wiring = new ReputationWiring();
	private BrowserActivity browser;

	@Before
	public void setUp() throws Exception {
		browser = openBrowser();
	}

	/** The safe browser opened on a harmful address, once the reputation service has answered. */
	static BrowserActivity openBrowser() {
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://harmful.example/offer"))).setup().get();
		ReputationWiring.settle();
		return browser;
	}

	/** What the page's main-frame request gets from the browser: a page of its own, or null (the network). */
	private String fetch(String url) throws Exception {
		return fetch(browser, url);
	}

	static String fetch(BrowserActivity browser, final String url) throws Exception {
		WebViewClient client = shadowOf(browser.getTab().webView).getWebViewClient();
		WebResourceResponse response = client.shouldInterceptRequest(browser.getTab().webView, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.<String, String>emptyMap(); }
		});
		ReputationWiring.settle();
		return response == null ? null : new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
	}

	private int toasts() {
		WindowManager wm = (WindowManager) browser.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		int count = 0;
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (((android.view.ViewGroup) view).getChildCount() > 0) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void harmfulPagesAreBlockedOthersLoadAndBankingShowsTheToast() throws Exception {
		// the address of the intent is loaded once the reputation service is connected
		assertEquals("http://harmful.example/offer", shadowOf(browser.getTab().webView).getLastLoadedUrl());
		String blockPage = fetch("http://harmful.example/offer");
		assertNotNull(blockPage);
		assertTrue(blockPage.contains("Harmful website blocked"));
		assertTrue(blockPage.contains("http://harmful.example/offer"));
		assertTrue(blockPage.contains("http://urltoenteranyway/#"));

		assertNull(fetch("http://plain.example/"));

		int before = toasts();
		assertNull(fetch("https://bank.example/"));
		assertEquals(before + 1, toasts());

		// a page of a category parental control does not allow gets its own block page
		ParentalControlSettings.getInstance().setParentalControlEnabled(true);
		ReputationWiring.settle();
		String pcPage = fetch("http://adult.example/");
		assertTrue(pcPage.contains("fill(\"title\",\"pc_title\")"));
		assertTrue(pcPage.contains("http://adult.example/"));
	}

}
