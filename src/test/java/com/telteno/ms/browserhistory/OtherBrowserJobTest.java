package com.telteno.ms.browserhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.antispam.CallBlockerOn;
import com.telteno.browser.BrowserActivity;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
		// the browsing protection switch, as its page turns it on; the system delivers the start the engine sends
		RuntimeEngine.getInstance().postFeatureChange(Feature.BROWSING_PROTECTION.ordinal(), true);
		ReputationWiring.settle();
		Intent configure = CallBlockerOn.nextStartedService(wiring.app, SafeBrowsingService.class);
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
		// the activity asks for its dialog by id; Robolectric's showDialog builds only through
		// onCreateDialog(int), so the dialog of that id is built through the activity's
		// onCreateDialog(int, Bundle), as the platform does
		Integer asked = shadowOf(activity).getLastShownDialogId();
		assertNotNull(asked);
		Dialog dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
				ClassParameter.from(int.class, asked), ClassParameter.from(Bundle.class, null));
		assertEquals(activity.getString(R.string.warning_dialog_text1, "harmful.example/prize"),
				((TextView) dialog.findViewById(R.id.tv_warning_text1)).getText().toString());
		assertEquals(activity.getString(R.string.warning_dialog_text2, activity.getString(R.string.secure_web_browsing)),
				((TextView) dialog.findViewById(R.id.tv_warning_text2)).getText().toString());
		((Button) dialog.findViewById(R.id.bt_warning_open_browser)).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, browser.getAction());
	}
}
