/*
 * Keeps one process-wide list of setting-change listeners and passes each SettingChangedInfo to
 * all of them. A single static lock guards creating the instance and every access to the list, so
 * adding, removing and notifying never run at the same time. Notification loops over a copy of the
 * list, and an exception from one listener is swallowed so the others still get the change.
 */
package com.telteno.parentalcontrol;

import com.telteno.core.feature.parentalcontrol.IParentalControlSettingsNotifier;
import com.telteno.core.feature.parentalcontrol.SettingChangedInfo;

import java.util.LinkedList;

public class ParentalControlSettingsNotifier implements
	IParentalControlSettingsNotifier {
	private static Object lock = new Object();
	private static ParentalControlSettingsNotifier instance = null;
	private LinkedList<OnSettingChangedListener> listeners = new LinkedList<OnSettingChangedListener>();

	private ParentalControlSettingsNotifier() {
	}

	public static ParentalControlSettingsNotifier getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new ParentalControlSettingsNotifier();
			}
		}
		return instance;
	}

	@Override
	public final boolean addListener(OnSettingChangedListener l) {
		synchronized (lock) {
			if ((null != l) && (null != listeners)) {
				// A listener is refused if it is already registered, so adding it twice returns
				// false and leaves the list unchanged.
				if (!listeners.contains(l)) {
					return listeners.add(l);
				}
			}
		}
		return false;
	}

	@Override
	public final void removeListener(OnSettingChangedListener l) {
		synchronized (lock) {
			if ((null != l) && (null != listeners)) {
				listeners.remove(l);
			}
		}
	}

	protected final void notifySettingChanged(SettingChangedInfo settingInfo) {
		synchronized (lock) {
			// The loop runs over a copy, so a listener that adds or removes listeners from its
			// callback does not change the list being walked. The lock is reentrant, so such a
			// call does not deadlock.
			for (OnSettingChangedListener listener : new LinkedList<OnSettingChangedListener>(listeners)) {
				try {
					if (null != listener) {
						listener.onSettingChanged(settingInfo);
					}
				}
				catch (Exception e) {
					// caller's exception, notification continue for other
					// listeners.
				}
			}
		}
	}
}
