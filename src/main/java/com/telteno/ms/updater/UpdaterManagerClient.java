/*
 * A process-wide singleton that relays updater events to a set of listeners on the main thread.
 * The first addListener attaches its main-looper handler to UpdateManager, and removing the last
 * listener detaches it. handleMessage fans each message out to every listener. A listener may
 * remove itself from inside its own callback, which IterationItem makes possible. Static request
 * methods post commands to UpdateManager's worker handler.
 */
package com.telteno.ms.updater;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.updater.IUpdateManagerListener;
import com.telteno.updater.UpdateInfoParameters;
import com.telteno.updater.UpdateManager;
import com.telteno.updater.UpdateProgressInfo;

import java.util.HashSet;
import java.util.Iterator;

public final class UpdaterManagerClient implements Handler.Callback {

	static private final UpdaterManagerClient instance = new UpdaterManagerClient();
	private final HashSet<IUpdateManagerListener> liListener;
	private final IterationItem<IUpdateManagerListener> literItem;
	private Object token;

	private Handler handler;

	static public final UpdaterManagerClient getInstance() {
		// The handler is created lazily under the instance lock, so only one is ever made, bound
		// to the main looper.
		synchronized (instance) {
			if (instance.handler == null)
				instance.handler = new Handler(Looper.getMainLooper(), instance);
		}
		return instance;
	}

	private UpdaterManagerClient() {
		liListener = new HashSet<IUpdateManagerListener>();
		literItem = new IterationItem<IUpdateManagerListener>();
	}

	public final synchronized int addListener(IUpdateManagerListener listener) {

		if (liListener.size() == 0)
			UpdateManager.getInstance().attachHandler(handler);
		liListener.add(listener);
		// Returns UpdateManager's state at the moment of registration. Adding the same listener
		// again does not duplicate it, since the listeners are kept in a set.
		return UpdateManager.getInstance().state;
	}

	public final synchronized void removeListener(IUpdateManagerListener listener) {

		// When the listener being removed is the one currently being notified, it is removed
		// through the live iterator, so the dispatch loop does not hit a
		// ConcurrentModificationException. This works because handleMessage and this method share
		// the instance lock, which the same thread can re-enter. ExtUpdateService relies on this
		// when it unregisters from inside onUpdateFinished.
		if (literItem.value == listener) {
			if (literItem.iterator != null)
				literItem.iterator.remove();
			literItem.iterator = null;
			literItem.value = null;
		} else
			liListener.remove(listener);

		if (liListener.size() == 0)
			UpdateManager.getInstance().detachHandler(handler);
	}

	/**
	 * A null token is refused. A token is granted when none is held or when the same object
	 * already holds it. For example, A acquires (true), B tries (false), A tries again (true).
	 * releaseToken(B) then changes nothing, while releaseToken(A) frees the token.
	 */
	public final synchronized boolean acquireToken(Object token) {
		if (token == null)
			return false;
		if (this.token == null || token == this.token) {
			this.token = token;
			return true;
		}
		return false;
	}

	public final synchronized void releaseToken(Object token) {
		if (this.token == token)
			this.token = null;
	}

	// @ Forwarding methods
	static public void requestCheck() {
		UpdateManager manager = UpdateManager.getInstance();
		Message smg = manager.workerHandler
				.obtainMessage(502);
		manager.workerHandler.sendMessage(smg);
	}

	static public void requestUpdate(String queryURL, boolean wifionly) {
		UpdateManager manager = UpdateManager.getInstance();
		// wifionly travels as arg1 (1 or 0), and the URL travels as obj.
		Message smg = manager.workerHandler.obtainMessage(503,
				wifionly ? 1 : 0, 0, queryURL);
		manager.workerHandler.sendMessage(smg);
	}

	static public void requestStop() {
		UpdateManager manager = UpdateManager.getInstance();
		Message smg = manager.workerHandler
				.obtainMessage(505);
		manager.workerHandler.sendMessage(smg);
	}

	static public void requestResume() {
		UpdateManager manager = UpdateManager.getInstance();
		Message smg = manager.workerHandler
				.obtainMessage(506);
		manager.workerHandler.sendMessage(smg);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final synchronized boolean handleMessage(Message smg) {

		switch (smg.what) {

		case 502: {

			Iterator<IUpdateManagerListener> iter = liListener.iterator();

			while (iter.hasNext()) {

				// The current iterator and listener are recorded before the call, so
				// removeListener can drop this entry safely during it.
				literItem.iterator = iter;
				literItem.value = literItem.iterator.next();

				literItem.value.onUpdateFinished(smg.arg1);
			}

			// These are cleared after the loop, so a later removeListener takes the plain set
			// path.
			literItem.value = null;
			literItem.iterator = null;
		}
			break;
		case 503: {

			Iterator<IUpdateManagerListener> iter = liListener.iterator();

			while (iter.hasNext()) {

				literItem.iterator = iter;
				literItem.value = literItem.iterator.next();

				literItem.value.onUpdateInfoReceived(smg.arg1, (UpdateInfoParameters) smg.obj);
			}

			literItem.value = null;
			literItem.iterator = null;
		}
			break;
		case 505: {

			Iterator<IUpdateManagerListener> iter = liListener.iterator();

			while (iter.hasNext()) {

				literItem.iterator = iter;
				literItem.value = literItem.iterator.next();

				literItem.value.onUpdateFailed(smg.arg1);
			}

			literItem.value = null;
			literItem.iterator = null;
		}
			break;
		case 506: {

			Iterator<IUpdateManagerListener> iter = liListener.iterator();

			while (iter.hasNext()) {

				literItem.iterator = iter;
				literItem.value = literItem.iterator.next();

				literItem.value.onUpdateStarted(smg.arg1);
			}

			literItem.value = null;
			literItem.iterator = null;
		}
			break;
		case 507: {

			Iterator<IUpdateManagerListener> iter = liListener.iterator();

			while (iter.hasNext()) {

				literItem.iterator = iter;
				literItem.value = literItem.iterator.next();

				literItem.value.onUpdateProgress((UpdateProgressInfo) smg.obj);
			}

			literItem.value = null;
			literItem.iterator = null;
		}
			break;
		// Unknown codes return false, which lets the Handler fall back to its own handleMessage.
		default:
			return false;
		}
		return true;
	}

	class IterationItem<E> {

		E value;

		Iterator<E> iterator;

		private UpdaterManagerClient owner;

		@SuppressWarnings("unused")
		private IterationItem() {
			owner = UpdaterManagerClient.this;
		}
	}
}
