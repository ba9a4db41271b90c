package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.core.feature.Feature;
import com.telteno.ms.Chain;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Job: the safe-browsing page turns browsing protection off and on and lists the protected
 * browsers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SafeBrowsingPageJobTest {

	@Before
	public void setUp() {
		// the app's services (anti-virus scanning) bind for real
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.bindRealServices");
	}

	private static String label(View row) {
		return ((TextView) row.findViewById(R.id.safe_browser_browser_name)).getText().toString();
	}

	@Test
	public void pageSwitchesProtectionAndListsTheProtectedBrowsers() throws Exception {
		LicenceSeed.store(RuntimeEnvironment.getApplication(), ServiceState.Valid, LicenceSeed.inDays(300));
		// the host browser with the add-on connected is listed too
		PackageInfo host = new PackageInfo();
		host.packageName = "mobi.mgeek.TunnyBrowser";
		host.applicationInfo = new ApplicationInfo();
		host.applicationInfo.packageName = host.packageName;
		host.applicationInfo.nonLocalizedLabel = "Host browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(host);
		ApplicationSettings.getInstance().writeBoolean(ApplicationSettings.Key.DOLPHIN_ADDON_ENABLED, true);
		ApplicationSettings.getInstance().setBrowsingProtectionEnabled(true);
		Screens.settle();

		Chain chain = Chain.fromLauncher("safe-browsing");
		MainActivity main = (MainActivity) chain.current;
		// the add-on's badge and the notifications open the page this way
		Intent show = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		show.putExtra("intent_show_sb", true);
		chain.controller.newIntent(show);
		Screens.settle();
		assertTrue(Feature.BROWSING_PROTECTION.isActive(main));
		TextView title = (TextView) main.findViewById(R.id.feature_name);
		assertEquals(main.getString(R.string.web_status_on), title.getText().toString());
		ViewGroup list = (ViewGroup) main.findViewById(R.id.safe_browser_browser_list);
		assertEquals(2, list.getChildCount());
		assertEquals("Host browser", label(list.getChildAt(0)));
		assertEquals(main.getString(R.string.browser_name), label(list.getChildAt(1)));
		Screens.save(main, "safe-browsing-on");

		list.getChildAt(1).performClick();
		assertEquals(BrowserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.feature_action_button).performClick();
		Screens.settle();
		assertTrue(!Feature.BROWSING_PROTECTION.isActive(main));
		assertEquals(main.getString(R.string.web_status_off), title.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.safe_browser_browser_section).getVisibility());

		main.findViewById(R.id.feature_action_button).performClick();
		Screens.settle();
		assertTrue(Feature.BROWSING_PROTECTION.isActive(main));
		assertEquals(main.getString(R.string.web_status_on), title.getText().toString());
		List<String> texts = Screens.texts(main);
		assertTrue(texts.contains(main.getString(R.string.turn_off)));
	}

}
