package com.telteno.ms.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.mimeren.browser.addons.HostBrowserExample;
import com.telteno.ms.reputation.ReputationWiring;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the host-browser add-on checks each page the host starts; a harmful page is answered with
 * the block page, an allowed one is loaded, and the badge follows the protection setting.
 */
@RunWith(RobolectricTestRunner.class)
public class AddonJobTest {
	@Rule
	public final ReputationWiring wiring = new ReputationWiring();
	private MsAddonService addon;
	private HostBrowserExample host;

	@Before
	public void setUp() throws Exception {
		addon = Robolectric.buildService(MsAddonService.class).create().get();
		host = new HostBrowserExample(addon.onBind(new Intent(wiring.app, MsAddonService.class)), 1);
		ReputationWiring.settle();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Starts the page and waits until the add-on has loaded it or shown something in its place. */
	private void startAndWait(HostBrowserExample.Page page, String url) throws Exception {
		int loads = page.loads.size();
		host.start(page, url);
		for (int i = 0; i < 500 && page.shownData == null && page.loads.size() == loads; i++) {
			ReputationWiring.settle();
			Thread.sleep(20);
		}
	}

	@Test
	public void harmfulPageGetsTheBlockPageAllowedPageLoadsAndTheBadgeFollowsTheSetting() throws Exception {
		assertTrue(ApplicationSettings.getInstance().readBoolean(ApplicationSettings.Key.DOLPHIN_ADDON_ENABLED));
		HostBrowserExample.Page page = host.open(7);

		startAndWait(page, "http://harmful.example/win");
		assertTrue(page.stopped);
		assertNotNull(page.shownData);
		assertTrue(page.shownData.contains("Harmful website blocked"));
		assertTrue(page.shownData.contains("http://blockpage/enter#7"));

		startAndWait(page, "http://plain.example/");
		assertNull(page.shownData);
		assertEquals("http://plain.example/", page.loads.get(page.loads.size() - 1));
		assertEquals("http://plain.example/", page.url);

		Bitmap on = host.badge();
		int refreshes = host.barRefreshes;
		ApplicationSettings.getInstance().setBrowsingProtectionEnabled(false);
		ReputationWiring.settle();
		assertFalse(on.sameAs(host.badge()));
		assertTrue(host.barRefreshes > refreshes);

		host.clickBadge();
		Intent opened = shadowOf(wiring.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("intent_show_sb", false));
	}
}
