/*
 * Overlay toast that names a launched app and shows its icon, taking the package name from
 * arg.package.name in the Bundle passed to the constructor. The first tap cancels the pending
 * timeout and expands the popup: the window is re-laid out to dim what is behind it and to receive
 * outside touches, and a notifications row slides in using the shared enter animation. Once the
 * popup is expanded, a further tap inside or outside it starts the exit. Clicking the row flips
 * the toggle and stores SHOW_APP_NOTIFICATIONS; the toggle is selected when notifications are off.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.telteno_pc.R;
import com.telteno.ms.settings.ApplicationSettings;

public class FsmsToastSafeApp extends FsmsToast implements View.OnClickListener {

	private final int duration = 3000;

	private final Bundle args;

	private View contentView;

	private View notificationRow;

	private View notificationToggle;

	private boolean expanded;

	public FsmsToastSafeApp(Bundle data) {
		args = data;
	}

	@Override
	protected final View createView(MobileSecurityApplication application) {
		// Reset each time the view is created, so a toast that is shown again starts collapsed.
		expanded = false;
		PackageManager packageManager = application.getPackageManager();
		ApplicationInfo applicationInfo = null;
		// An unknown package leaves applicationInfo null, and the layout is then shown with its
		// default text and icon.
		try {
			String packageName = args.getString("arg.package.name");
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		contentView = View.inflate(application,
				R.layout.view_toast_safe_launched_app, null);
		if (applicationInfo != null) {
			ImageView appIcon = (ImageView) contentView
					.findViewById(R.id.fsms_safe_app_icon);
			TextView appText = (TextView) contentView
					.findViewById(R.id.fsms_safe_app_text);

			String fullText = application.getString(
					R.string.fsms_status_app_safelaunched_message_v2_3, packageManager
							.getApplicationLabel(applicationInfo).toString());
			appText.setText(fullText);

			Drawable icon = packageManager.getApplicationIcon(applicationInfo);
			appIcon.setImageDrawable(icon);
		}

		notificationRow = contentView.findViewById(R.id.fsms_safe_app_row_notifications);
		notificationRow.setOnClickListener(this);
		// The row starts hidden; onAnimationStart makes it visible when the expand animation
		// begins.
		notificationRow.setVisibility(View.GONE);

		notificationToggle = contentView.findViewById(R.id.fsms_safe_app_toggle_notifications);
		boolean showNotifications = ApplicationSettings.getInstance()
				.getBoolean(ApplicationSettings.Key.SHOW_APP_NOTIFICATIONS);
		// Selected means notifications are off, so the toggle shows the inverse of the setting.
		notificationToggle.setSelected(!showNotifications);

		return contentView;
	}

	@Override
	protected final int getDuration() {
		return duration;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

			// Outside touches arrive only after expansion sets FLAG_WATCH_OUTSIDE_TOUCH; such a
			// touch on the expanded popup starts its exit at once.
			if (expanded) {
				Message message = handler
						.obtainMessage(FsmsToast.MESSAGE_REFRESH, this);
				handler.sendMessage(message);
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!expanded) {
				// Cancels the pending timeout, so the expanded popup stays until the next touch.
				handler.removeMessages(FsmsToast.MESSAGE_REFRESH);

				expanded = true;

				Context context = MobileSecurityApplication.getInstance();
				LayoutParams layoutParams = createLayoutParams();
				layoutParams.flags |= LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
				layoutParams.flags|= LayoutParams.FLAG_DIM_BEHIND;
				layoutParams.dimAmount = 0.6f;

				WindowManager windowManager = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				// The content's parent is the container the handler added to the window manager,
				// so updating it changes the live window's flags and dimming.
				View parentContainer = (View) contentView.getParent();
				windowManager.updateViewLayout(parentContainer, layoutParams);
				// The container listens too, so outside-touch events delivered to the window's
				// root view reach this method.
				parentContainer.setOnTouchListener(this);

				// Reuses the enter animation; because expanded is now true, the callbacks below
				// treat it as the row reveal rather than as a new popup.
				notificationRow.startAnimation(enterAnimation);
			} else {
				Message message = handler
						.obtainMessage(FsmsToast.MESSAGE_REFRESH, this);
				handler.sendMessage(message);
			}
		}
		return false;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (animation == enterAnimation && expanded) {
			notificationRow.setVisibility(View.VISIBLE);
		} else {
			super.onAnimationStart(animation);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The end of the row's reveal must not reach the base class, or it would schedule a
		// REFRESH and close the expanded popup after the delay.
		boolean isEnterAnimationCompleted = (animation == enterAnimation)
				&& expanded;
		if (!isEnterAnimationCompleted) {
			super.onAnimationEnd(animation);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == notificationRow.getId()) {
			boolean isSelected = notificationToggle.isSelected();
			notificationToggle.setSelected(!isSelected);
			// Stores the value the toggle had before the click. Example: selected (off) before the
			// click becomes unselected, and the setting is stored as true, matching the inverse
			// mapping in createView.
			ApplicationSettings.getInstance().setBoolean(
					ApplicationSettings.Key.SHOW_APP_NOTIFICATIONS, isSelected);
		}
	}

}
