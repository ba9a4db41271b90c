package com.telteno.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telteno.browser.ms.urlfilter.FilterHandler;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * The safe browser, in its own process: one page with an address field, back and reload. Every
 * load is checked through the FilterHandler; harmful pages are answered with a block page.
 */
public class BrowserActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	private FilterHandler filter;
	private Tab tab;
	private EditText urlField;
	private TitleBar titleBar;
	private AutologinBar autologinBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_main);
		titleBar = (TitleBar) findViewById(R.id.browser_title_bar);
		autologinBar = (AutologinBar) findViewById(R.id.browser_autologin);
		autologinBar.setTitleBar(titleBar);
		urlField = (EditText) findViewById(R.id.browser_url);
		urlField.setOnEditorActionListener(this);
		findViewById(R.id.browser_back).setOnClickListener(this);
		findViewById(R.id.browser_reload).setOnClickListener(this);

		filter = new FilterHandler((MobileSecurityApplication) getApplication());
		filter.connect();
		tab = new Tab(this, filter);
		((FrameLayout) findViewById(R.id.browser_content)).addView(tab.webView);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * VIEW with an address opens it; VIEW without one and MAIN show the browser as it is.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null) {
			open(intent.getDataString());
		}
	}

	private void open(String url) {
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		showUrl(url);
		tab.loadUrl(url);
	}

	final void showUrl(String url) {
		urlField.setText(url);
	}

	final void showAutoLogin(Tab tab) {
		autologinBar.showTab(tab, true);
	}

	final Tab getTab() {
		return tab;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_GO || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			String url = urlField.getText().toString().trim();
			if (url.length() > 0) {
				open(url);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.browser_back) {
			onBackPressed();
		} else if (view.getId() == R.id.browser_reload) {
			tab.reload();
		}
	}

	@Override
	public void onBackPressed() {
		if (tab.webView.canGoBack()) {
			tab.webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		filter.disconnect();
		tab.webView.destroy();
		super.onDestroy();
	}
}
