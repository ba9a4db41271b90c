/*
 * Shows a bundled HTML tutorial in a WebView and lets the page's script pick the next screen. When
 * the tutorial page finishes loading, the logo is swapped for the WebView and the page's start
 * function is called with localized strings, colors and a tablet flag. The page calls back through
 * WebAppInterface, exposed to script as "Android", to open the login screen in create or sign-in
 * mode or to skip to MainActivity. Back press also skips. Each exit copies the caller's scanning
 * and upgrade extras forward and finishes this activity.
 */
package com.telteno.ms.ui.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.SafeloginActivity;
import com.telteno.ms.ui.UiHelper;

public class TutorialActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_activity);
		UiHelper.setOrientationForConfiguration(this);

		final TutorialActivity activity = this;
		final WebView wv = (WebView) findViewById(R.id.webview);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Only the tutorial page itself triggers setup; any other URL finishing leaves the
				// views unchanged.
				if ("file:///android_asset/tutorial/index.html".equals(url)) {
					findViewById(R.id.webview).setVisibility(View.VISIBLE);
					findViewById(R.id.tutorial_logo).setVisibility(View.GONE);

					// Builds a javascript: URL that runs start with fourteen quoted strings (nine
					// texts, then five colors) and one unquoted boolean. Each color is masked to
					// its low 24 bits, so alpha is dropped: 0xFF3366CC formats as #3366CC.
					String script = String
							.format("javascript:start(\"ANDROID\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", %b)",
									activity.getString(R.string.combo_one_lower_case),
									activity.getString(R.string.combo_benefit_1, activity
											.getString(R.string.combo_one)),
									activity.getString(R.string.combo_benefit_2, activity
											.getString(R.string.combo_one)),
									activity.getString(R.string.combo_benefit_6, activity
											.getString(R.string.combo_one)),
									activity.getString(R.string.combo_benefit_3, activity
											.getString(R.string.combo_one)),
									activity.getString(R.string.combo_start_detail),
									activity.getString(R.string.combo_benefit_4, activity
											.getString(R.string.combo_one)),
									activity.getString(R.string.combo_benefit_5),
									activity.getString(R.string.combo_start_encourage),
									String.format("#%06X", 0xFFFFFF & activity.getResources()
											.getColor(R.color.combo_start_whats_included)),
									String.format("#%06X", 0xFFFFFF & activity.getResources()
											.getColor(R.color.combo_start_benefits_inner)),
									String.format("#%06X", 0xFFFFFF & activity.getResources()
											.getColor(R.color.combo_start_description)),
									String.format("#%06X", 0xFFFFFF & activity.getResources()
											.getColor(R.color.combo_start_arrow)),
									String.format("#%06X", 0xFFFFFF & activity.getResources()
											.getColor(R.color.combo_start_tower)),
									activity.getResources().getBoolean(R.bool.isTablet));
					wv.loadUrl(script);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				// A load failure just closes the tutorial; no other screen is opened here.
				activity.finish();
			}
		});
		wv.setHorizontalScrollBarEnabled(false);
		// JavaScript must be enabled before the page loads, or the page could neither run start
		// nor reach the interface added next.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.addJavascriptInterface(new WebAppInterface(), "Android");
		wv.loadUrl("file:///android_asset/tutorial/index.html");

		// A transparent background lets the layout behind the WebView show through its unpainted
		// areas.
		wv.setBackgroundColor(0x00000000);
	}

	public class WebAppInterface {
		private TutorialActivity activity = TutorialActivity.this;

		@JavascriptInterface
		public void newUser() {
			TrackingHelper.getInstance().trackEvent(30, "create_account");
			// If the activity is already closing, nothing is launched, so a repeated call from the
			// page cannot open the login screen twice.
			if (!activity.isFinishing()) {
				final Intent intent = new Intent(MobileSecurityApplication.getInstance(),
						SafeloginActivity.class);
				// This flag is the only difference from oldUser. The two extras below are copied
				// from the incoming intent and default to false when absent.
				intent.putExtra("safe.create.account", true);
				intent.putExtra("safe.start.main.on.back", true);
				intent.putExtra("intent_start_scanning", activity.getIntent()
						.getBooleanExtra("intent_start_scanning", false));
				intent.putExtra("intent_show_upgrade_view", activity.getIntent()
						.getBooleanExtra("intent_show_upgrade_view", false));
				activity.startActivity(intent);
				activity.finish();
			}
		}

		@JavascriptInterface
		public void oldUser() {
			TrackingHelper.getInstance().trackEvent(30, "login");
			if (!activity.isFinishing()) {
				final Intent intent = new Intent(MobileSecurityApplication.getInstance(),
						SafeloginActivity.class);
				intent.putExtra("safe.create.account", false);
				intent.putExtra("safe.start.main.on.back", true);
				intent.putExtra("intent_start_scanning", activity.getIntent()
						.getBooleanExtra("intent_start_scanning", false));
				intent.putExtra("intent_show_upgrade_view", activity.getIntent()
						.getBooleanExtra("intent_show_upgrade_view", false));
				activity.startActivity(intent);
				activity.finish();
			}
		}

		@JavascriptInterface
		public void skipLogin() {
			TrackingHelper.getInstance().trackEvent(30, "skip");
			openMainActivity(activity);
		}

		@JavascriptInterface
		public void log(final String message) {
		}
	}

	@Override
	public void onBackPressed() {
		// MainActivity is launched and this activity finished before the default back handling
		// runs.
		openMainActivity(this);
		super.onBackPressed();
		TrackingHelper.getInstance().trackEvent(30, "skip");
	}

	/**
	 * Does nothing if the activity is finishing. Otherwise it opens MainActivity with at most one
	 * extra taken from the given activity's intent, then finishes that activity. When both extras
	 * are true, the upgrade view wins and only intent_show_upgrade_view is set.
	 */
	public static void openMainActivity(final FragmentActivity activity) {
		if (activity.isFinishing()) {
			return;
		}
		String action = null;
		if (activity.getIntent().getBooleanExtra("intent_show_upgrade_view", false)) {
			action = "intent_show_upgrade_view";
		} else if (activity.getIntent().getBooleanExtra("intent_start_scanning",
				false)) {
			action = "intent_start_scanning";
		}

		final Intent newIntent = new Intent(MobileSecurityApplication.getInstance(),
				MainActivity.class);
		if (action != null) {
			newIntent.putExtra(action, true);
		}
		activity.startActivity(newIntent);
		activity.finish();
	}
}
