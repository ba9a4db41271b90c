/*
 * Shows overlay popups in a system window by routing every show, refresh and hide through one
 * handler on the main looper, which maps each toast to its window container. show() posts
 * MESSAGE_SHOW. The handler then starts the exit animation on every toast already shown, wraps the
 * subclass's view in a container, replaces any container added earlier for the same toast, and
 * plays the enter animation. When the enter animation ends, MESSAGE_REFRESH is scheduled after
 * getDuration() and plays the exit animation; the end of that animation posts MESSAGE_HIDE, which
 * removes the window and its map entry. A touch-down sends REFRESH at once, skipping the rest of
 * the wait.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.telteno_pc.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;

/**
 * Popup view which effectively displays any information on top of other
 * windows, avoiding constraints of the {@link android.widget.Toast} instances.
 * All instances should be shown, using the {@link #show()} method, to
 * appropriately integrate. It might require the <br/>
 * <uses-permission id="android.permission.SYSTEM_ALERT_WINDOW" />tag in
 * AndroidManifest.xml to work.
 */
public abstract class FsmsToast implements Animation.AnimationListener, View.OnTouchListener {

	/**
	 * Single shared handler bound to the main looper, so every window change and viewMap update it
	 * makes runs on the UI thread, whichever thread posts the message.
	 */
	public static final class FsmsToastHandler extends Handler {

		private static FsmsToastHandler instance;

		static FsmsToastHandler getInstance() {
			if (instance == null) {
				instance = new FsmsToastHandler();
			}
			return instance;
		}

		/**
		 * Keyed by toast instance, so each toast has at most one tracked container, and showing it
		 * again replaces the old one.
		 */
		private HashMap<FsmsToast, WeakReference<ViewGroup>> viewMap;

		private FsmsToastHandler() {
			super(Looper.getMainLooper());
			viewMap = new HashMap<FsmsToast, WeakReference<ViewGroup>>();
		}

		@Override
		public final void handleMessage(Message message) {
			FsmsToast toast;
			switch (message.what) {
			case FsmsToast.MESSAGE_SHOW:
				// Starts the exit animation on every toast already on screen, so older popups fade
				// out as the new one arrives.
				refreshToasts();

				toast = (FsmsToast) message.obj;
				MobileSecurityApplication context = MobileSecurityApplication.getInstance();

				ViewGroup container = (ViewGroup) LinearLayout.inflate(context,
						R.layout.view_toast_container, null);
				ViewGroup child = (ViewGroup) toast.createView(context);
				// The toast itself receives touches on its view, which lets a tap end the wait
				// early.
				child.setOnTouchListener(toast);
				container.addView(child);
				// put returns the container previously mapped to this toast, and that container is
				// taken out of the window manager below before the new one is added.
				WeakReference<ViewGroup> previous = viewMap.put(toast,
						new WeakReference<ViewGroup>(container));

				LayoutParams params = createLayoutParams();
				WindowManager windowMan = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				if (previous != null) {
					ViewGroup previousGroup = previous.get();
					if (previousGroup != null) {
						windowMan.removeView(previousGroup);
					}
					previous.clear();
				}
				windowMan.addView(container, params);
				// The end of this animation, handled in onAnimationEnd, starts the countdown for
				// the visible time.
				child.startAnimation(toast.enterAnimation);
				break;

			case FsmsToast.MESSAGE_REFRESH:
				toast = (FsmsToast) message.obj;
				startOutAnimation(toast);
				break;

			case FsmsToast.MESSAGE_HIDE:
				toast = (FsmsToast) message.obj;
				// Removing the map entry first means a repeated HIDE for the same toast finds
				// nothing and does nothing.
				WeakReference<ViewGroup> viewContainer = viewMap.remove(toast);
				if (viewContainer != null) {
					ViewGroup viewGroup = viewContainer.get();
					if (viewGroup != null) {
						WindowManager windowManager = (WindowManager) MobileSecurityApplication
								.getInstance().getSystemService(
										Context.WINDOW_SERVICE);
						windowManager.removeView(viewGroup);
					}
					viewContainer.clear();
				}
				break;

			default:
				break;
			}
		}

		private synchronized void refreshToasts() {
			Set<FsmsToast> keySet = viewMap.keySet();
			for (FsmsToast key : keySet) {
				if (key != null) {
					startOutAnimation(key);
				}
			}
		}

		private void startOutAnimation(FsmsToast toast) {
			WeakReference<ViewGroup> viewContainer = viewMap.get(toast);
			if (viewContainer != null) {
				ViewGroup viewGroup = viewContainer.get();
				if (viewGroup != null) {
					View child = viewGroup.getChildAt(0);
					// Skips the restart when the exit animation is already running, so repeated
					// refreshes or taps do not restart the fade-out.
					if (child.getAnimation() != toast.exitAnimation) {
						child.clearAnimation();
						child.startAnimation(toast.exitAnimation);
					}
				}
			}
		}
	};

	/**
	 * Message codes for the handler: SHOW adds the window, REFRESH starts the exit animation, and
	 * HIDE removes the window.
	 */
	protected static final int MESSAGE_SHOW = 100;

	protected static final int MESSAGE_HIDE = 102;

	protected static final int MESSAGE_REFRESH = 101;

	protected static LayoutParams createLayoutParams() {
		LayoutParams params = new LayoutParams();
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// The window is neither touch-modal nor focusable, so touches outside it and key input
		// still reach the windows underneath.
		params.flags = params.flags | LayoutParams.FLAG_NOT_TOUCH_MODAL
				| LayoutParams.FLAG_NOT_FOCUSABLE;
		params.format = PixelFormat.TRANSLUCENT;
		params.type = LayoutParams.TYPE_PHONE;
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		return params;
	}

	/**
	 * Visible time in milliseconds, from the end of the enter animation to the start of the exit
	 * animation; subclasses change it by overriding getDuration.
	 */
	private final int duration = 4000;

	protected final FsmsToastHandler handler;

	protected final Animation enterAnimation;

	protected final Animation exitAnimation;

	/**
	 * Both animations report to this toast, and onAnimationEnd tells them apart by identity; each
	 * is loaded once per toast and reused on every show.
	 */
	protected FsmsToast() {
		MobileSecurityApplication application = MobileSecurityApplication
				.getInstance();
		handler = FsmsToastHandler.getInstance();

		enterAnimation = AnimationUtils.loadAnimation(application,
				R.anim.in_toast);
		enterAnimation.setAnimationListener(this);

		exitAnimation = AnimationUtils.loadAnimation(application,
				R.anim.out_toast);
		exitAnimation.setAnimationListener(this);
	}

	protected abstract View createView(MobileSecurityApplication application);

	protected int getDuration() {
		return duration;
	}

	/**
	 * Method for displaying current toast. Use it to reuse it cyclically.
	 */
	public final void show() {
		// Always posted rather than run directly, so view creation happens on the handler's thread
		// even when show() is called elsewhere.
		Message message = handler.obtainMessage(MESSAGE_SHOW, this);
		handler.sendMessage(message);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		Message message;
		if (animation == enterAnimation) {
			message = handler.obtainMessage(MESSAGE_REFRESH, this);
			// Example: with the default 4000 ms, the exit animation starts 4 s after the popup
			// finishes sliding in, unless a touch sends REFRESH earlier.
			handler.sendMessageDelayed(message, getDuration());
		} else if (animation == exitAnimation) {
			message = handler.obtainMessage(MESSAGE_HIDE, this);
			handler.sendMessage(message);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// removeMessages matches only on the message code, so it drops every pending REFRESH
			// on the shared handler, not only this toast's.
			handler.removeMessages(MESSAGE_REFRESH);
			Message message = handler.obtainMessage(MESSAGE_REFRESH, this);
			handler.sendMessage(message);
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}

}
