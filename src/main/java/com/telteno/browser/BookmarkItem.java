/*
 * Row view for a bookmark that shows its icon, title and URL inside a horizontal scroll view.
 * While not interactive it ignores touches, lets the parent intercept them, and measures its child
 * within the width it is given, so the row does not scroll. Interactive mode restores the normal
 * scroll view behaviour. Title and URL are stored in full but shown cut to 80 characters.
 */
package com.telteno.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import org.xwalk.core.R;

class BookmarkItem extends HorizontalScrollView {
	protected TextView titleView;
	protected TextView urlView;
	protected ImageView iconView;
	protected String url;
	String title;
	private boolean interactive = false;

	BookmarkItem(Context context) {
		super(context);
		// The row starts non-interactive, so by default taps and scrolls go to the parent list.
		setClickable(false);
		setInteractive(false);
		LayoutInflater factory = LayoutInflater.from(context);
		factory.inflate(R.layout.bookmark_item, this);
		this.titleView = (TextView) this.findViewById(R.id.title);
		this.urlView = (TextView) this.findViewById(R.id.url);
		this.iconView = (ImageView) this.findViewById(R.id.icon);
		(this.findViewById(R.id.star)).setVisibility(View.GONE);
	}

	final String getUrl() {
		return this.url;
	}

	final void setIcon(Bitmap icon) {
		// A null icon falls back to the default browser icon.
		if (icon != null)
			this.iconView.setImageBitmap(icon);
		else
			this.iconView.setImageResource(R.drawable.app_web_browser_sm);
	}

	final void setIconBackground(PaintDrawable background) {
		this.iconView.setBackgroundDrawable(background);
	}

	final void setTitle(String title) {
		if (title == null) return;
		this.title = title;
		// A 100-character title is stored whole in title, but only its first 80 characters are
		// shown.
		if (title.length() > 80)
			title = title.substring(0, 80);
		this.titleView.setText(title);
	}

	final void setUrl(String url) {
		if (url == null) return;
		this.url = url;

		// Only the displayed text is stripped, so getUrl still returns the full URL.
		url = UrlUtils.stripUrl(url);
		if (url.length() > 80)
			url = url.substring(0, 80);
		this.urlView.setText(url);
	}

	final void setInteractive(boolean interactive) {
		this.interactive = interactive;
		setFocusable(interactive);
		setFocusableInTouchMode(interactive);
		// requestLayout is needed because the measure overrides below pick their path from
		// interactive.
		requestDisallowInterceptTouchEvent(!interactive);
		requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves a non-interactive row's touches to its parent.
		if (!interactive)
			return false;
		return super.onTouchEvent(event);
	}

	@Override
	protected void measureChild(View paramView, int widthMeasureSpec,
			int heightMeasureSpec) {
		if (interactive) {
			super.measureChild(paramView, widthMeasureSpec, heightMeasureSpec);
		} else {
			// The scroll view's own measurement lets the child be as wide as it likes. This path
			// derives the spec from the parent's instead, like a plain ViewGroup. For example, an
			// exact 400 px width with 8+8 padding and a MATCH_PARENT child gives an exact 384 px.
			ViewGroup.LayoutParams localLayoutParams = paramView
					.getLayoutParams();
			int i = getChildMeasureSpec(
					widthMeasureSpec,
					this.mPaddingLeft + this.mPaddingRight,
					localLayoutParams.width);
			int j = getChildMeasureSpec(
					heightMeasureSpec,
					this.mPaddingTop + this.mPaddingBottom,
					localLayoutParams.height);
			paramView.measure(i, j);
		}
	}

	@Override
	protected void measureChildWithMargins(View paramView,
			int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		if (interactive) {
			super.measureChildWithMargins(paramView, parentWidthMeasureSpec,
					widthUsed, parentHeightMeasureSpec, heightUsed);
		} else {
			ViewGroup.MarginLayoutParams localMarginLayoutParams = (ViewGroup.MarginLayoutParams) paramView
					.getLayoutParams();
			// Margins and used width are subtracted as well. With the same 400 px and 16 px
			// padding, 4+4 margins leave a MATCH_PARENT child exactly 376 px.
			int i = getChildMeasureSpec(
					parentWidthMeasureSpec,
					this.mPaddingLeft + this.mPaddingRight
							+ localMarginLayoutParams.leftMargin
							+ localMarginLayoutParams.rightMargin + widthUsed,
					localMarginLayoutParams.width);
			int j = getChildMeasureSpec(
					parentHeightMeasureSpec,
					this.mPaddingTop + this.mPaddingBottom
							+ localMarginLayoutParams.topMargin
							+ localMarginLayoutParams.bottomMargin + heightUsed,
					localMarginLayoutParams.height);
			paramView.measure(i, j);
		}
	}
}
