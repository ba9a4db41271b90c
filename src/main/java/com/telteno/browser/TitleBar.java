package com.telteno.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The bar above the page: address field, back and reload, and the auto-login bar below them.
 */
public class TitleBar extends LinearLayout {

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showAutoLogin(boolean animate) {
		findViewById(R.id.browser_autologin).setVisibility(View.VISIBLE);
	}

	public void hideAutoLogin(boolean animate) {
		findViewById(R.id.browser_autologin).setVisibility(View.GONE);
	}
}
