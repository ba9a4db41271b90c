package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;
import com.telteno.ms.web.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job: the login page loads its portal address in the program's web view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SafeLoginPageJobTest {

	@Before
	public void setUp() {
		// the app's services (anti-virus scanning) bind for real
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void loginPageLoadsItsPortalInTheProgramsWebView() throws Exception {
		SafeloginActivity login = Robolectric.buildActivity(SafeloginActivity.class).setup().get();
		ViewGroup container = (ViewGroup) login.findViewById(R.id.webview_container);
		WebView web = (WebView) container.getChildAt(0);
		// the portal address of this build's settings (empty: code activation), with the query the
		// page builds
		String loaded = shadowOf(web).getLastLoadedUrl();
		assertTrue(loaded, loaded.startsWith("https:"));
		assertTrue(loaded, loaded.contains("client_os=mob-android"));
		assertTrue(loaded, loaded.contains("redirect_url=" + Uri.encode("https://")));
		assertEquals(View.GONE, container.getVisibility());

		// the engine reports the page loaded: the page is shown
		shadowOf(web).getWebViewClient().onPageFinished(web, loaded);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.safe_login_loading_view).getVisibility());
	}
}
