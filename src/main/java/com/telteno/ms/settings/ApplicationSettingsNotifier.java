package com.telteno.ms.settings;

import java.util.LinkedList;

/**
 * Process-wide singleton that tells its listeners which ApplicationSettings key changed. The one
 * static lock guards both instance creation and the listener list.
 */
public class ApplicationSettingsNotifier {
	private static final Object lock = new Object();
	private static ApplicationSettingsNotifier instance = null;
	private final LinkedList<OnSettingsChangedListener> listeners = new LinkedList<OnSettingsChangedListener>();

	public interface OnSettingsChangedListener {
		void onSettingChanged(ApplicationSettings.Key key);
	}

	private ApplicationSettingsNotifier() {
	}

	public static ApplicationSettingsNotifier getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new ApplicationSettingsNotifier();
			}
		}
		return instance;
	}

	/**
	 * Returns false for a null listener or one already registered.
	 */
	public final boolean addListener(OnSettingsChangedListener l) {
		synchronized (lock) {
			if (l != null && !listeners.contains(l)) {
				return listeners.add(l);
			}
		}
		return false;
	}

	public final void removeListener(OnSettingsChangedListener l) {
		synchronized (lock) {
			listeners.remove(l);
		}
	}

	public final boolean register(OnSettingsChangedListener l) {
		return addListener(l);
	}

	public final void unregister(OnSettingsChangedListener l) {
		removeListener(l);
	}

	public final boolean registerListener(OnSettingsChangedListener l) {
		return addListener(l);
	}

	public final void unregisterListener(OnSettingsChangedListener l) {
		removeListener(l);
	}

	/**
	 * Listeners are called on a copy of the list, so a listener may remove itself. An exception
	 * from one listener does not stop the others.
	 */
	public final void notifySettingChanged(ApplicationSettings.Key key) {
		LinkedList<OnSettingsChangedListener> copy;
		synchronized (lock) {
			copy = new LinkedList<OnSettingsChangedListener>(listeners);
		}
		for (OnSettingsChangedListener listener : copy) {
			try {
				listener.onSettingChanged(key);
			} catch (Exception e) {
				// the other listeners are still told
			}
		}
	}
}
