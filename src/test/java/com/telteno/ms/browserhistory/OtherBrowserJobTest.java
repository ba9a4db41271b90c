package com.telteno.ms.browserhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Button;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.R;
import com.telteno.ms.reputation.ReputationWiring;
import com.telteno.ms.ui.BrowsingWarningActivityChrome;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: with browsing protection on, a page opened in another browser (a new row in its history
 * provider) is checked; a harmful one opens the warning, whose "open" starts the safe browser.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherBrowserJobTest {
	private static final Uri HISTORY = Uri.parse("content://com.android.chrome.browser/history");
	@Rule
	public final ReputationWiring wiring = new ReputationWiring();

	@Before
	public void setUp() throws Exception {
		PackageInfo chrome = new PackageInfo();
		chrome.packageName = "com.android.chrome";
		chrome.applicationInfo = new android.content.pm.ApplicationInfo();
		chrome.applicationInfo.packageName = "com.android.chrome";
		chrome.applicationInfo.enabled = true;
		shadowOf(wiring.app.getPackageManager()).installPackage(chrome);
		Robolectric.buildContentProvider(ChromeHistoryStandIn.class).create("com.android.chrome.browser");
		Intent configure = new Intent(wiring.app, SafeBrowsingService.class);
		configure.setAction("com.telteno.ms.browserhistory.action.CONFIGURE");
		configure.putExtra("settings.is.enabled", true);
		Robolectric.buildService(SafeBrowsingService.class, configure).create().startCommand(0, 1);
		ReputationWiring.settle();
	}

	@After
	public void tearDown() {
		BrowserHistory.disableAll();
	}

	/** Opens the page in the other browser; returns the activity started once it has been checked. */
	private Intent visit(String url, int lookups) throws Exception {
		ContentValues row = new ContentValues();
		row.put("url", url);
		row.put("date", System.currentTimeMillis());
		wiring.app.getContentResolver().insert(HISTORY, row);
		for (int i = 0; i < 500 && wiring.server.lookups.get() < lookups; i++) {
			ReputationWiring.settle();
			Thread.sleep(20);
		}
		for (int i = 0; i < 25; i++) {
			ReputationWiring.settle();
			Intent started = shadowOf(wiring.app).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void harmfulPageInChromeOpensTheWarningWhoseOpenStartsTheSafeBrowser() throws Exception {
		assertEquals(null, visit("http://plain.example/", 1));
		assertEquals(1, wiring.server.lookups.get());

		Intent warning = visit("http://harmful.example/prize", 2);
		assertNotNull(warning);
		assertEquals(BrowsingWarningActivityChrome.class.getName(), warning.getComponent().getClassName());
		assertEquals("http://harmful.example/prize", warning.getStringExtra("extra_url"));

		BrowsingWarningActivityChrome activity = Robolectric.buildActivity(BrowsingWarningActivityChrome.class, warning).setup().get();
		// Robolectric's showDialog asks only onCreateDialog(int); the activity builds its dialog in
		// onCreateDialog(int, Bundle), so the test asks that one as the platform does
		java.lang.reflect.Method create = android.app.Activity.class.getDeclaredMethod("onCreateDialog", int.class, android.os.Bundle.class);
		create.setAccessible(true);
		android.app.Dialog dialog = (android.app.Dialog) create.invoke(activity, 1, null);
		dialog.show();
		assertEquals(ShadowDialog.getLatestDialog(), dialog);
		assertEquals(activity.getString(R.string.warning_dialog_text1, "harmful.example/prize"),
				((android.widget.TextView) dialog.findViewById(R.id.tv_warning_text1)).getText().toString());
		((Button) dialog.findViewById(R.id.bt_warning_open_browser)).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, browser.getAction());
	}
}
