/*
 * Runs remote anti-theft commands on a dedicated HandlerThread. dispatchRequest loads a stored
 * request and posts it to that thread. There handleMessage picks an ATCommand subclass from the
 * command type and the finder feature state, records it in commands under the request's timestamp,
 * and starts it. onResult removes the finished command and deletes its stored request only when it
 * failed. stop clears running and quits the thread, and handleMessage fails any request it
 * receives once running is false.
 */
package com.telteno.ms.antitheft;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashMap;
import java.util.Iterator;

final class RemoteATManager implements Handler.Callback, ATCommandRequest.RequestListener {
	
	@SuppressWarnings("unused")
	private final String tag = "RemoteATManager";
	
	/**
	 * Must match the case label in handleMessage, which uses the literal 45000.
	 */
	private final int commandMessageId = 45000;
	
	/**
	 * Keyed by request row id. The manager's own methods use it under the instance lock, and
	 * RemoteATService also reads and edits it directly.
	 */
	final HashMap<Long, ATCommand> commands = new HashMap<Long, ATCommand>();
	
	private final HandlerThread thread;
	private final Handler handler;
	/**
	 * Volatile because stop and handleMessage run on different threads.
	 */
	private volatile boolean running;
	private final MobileSecurityApplication application;
	
	RemoteATManager() {
		thread = new HandlerThread("remote AT");
		thread.start();
		handler = new Handler(thread.getLooper(), this);
		running = true;
		application = MobileSecurityApplication.getInstance();
	}
	
	/**
	 * Ids with no stored row are dropped silently. The load happens on the caller's thread, and
	 * only the handling moves to the handler thread.
	 */
	final synchronized void dispatchRequest(long timestamp, String lockKey) {
		ATCommandRequest request =
			RemoteATDatabase.getInstance().loadRequest(timestamp, lockKey);
		if (request != null)
			handler.sendMessage(handler.obtainMessage(commandMessageId, request));
	}
	
	final synchronized boolean containsCommand(long timestamp) {
		return commands.containsKey(timestamp);
	}
	
	final synchronized void removeCommand(long timestamp) {
		commands.remove(timestamp);
	}
	
	final synchronized void stop() {
		running = false;
		thread.quit();
	}
	
	@Override
	public final synchronized boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 45000:
			ATCommandRequest request = (ATCommandRequest)msg.obj;
			if (request != null) {
				if (!running)
					request.complete(false);
				else if (commands.containsKey(request.timestamp)) {
					if (request.wakeLock != null && request.wakeLock.isHeld())
						request.wakeLock.release();
				} else {
					ATCommand command = null;
					int cmd = request.commandType;
					boolean finder_enabled = Feature.FINDER.isEnabled(application);
					// Type 1 becomes FinderLockCommand when finder is enabled. Otherwise it
					// becomes LockCommand if the body is non-empty, or else LocateCommand with
					// true. Type 4 is a plain locate, 2 is wipe, 3 and 6 are alarm commands, 5 is
					// reset and 8 is a SIM-change lock.
					switch (cmd) {
					case 1:
						if (finder_enabled) {
							command = new FinderLockCommand(application, request);
							break;
						}
						boolean devicelock = (request.body != null) && (request.body.length() > 0);
						if (devicelock) {
							command = new LockCommand(request);
							break;
						}
						command = new LocateCommand(application, request, true);
						break;
					case 4:
						if (finder_enabled) {
							command = new FinderLocateCommand(application, request);
							break;
						}
						command =
							new LocateCommand(application, request, false);
						break;
					case 2:
						if (finder_enabled) {
							command = new FinderWipeCommand(application, request);
							break;
						}
						command = new WipeCommand(application, request);
						break;
					case 3:
					case 6:
						if (finder_enabled) {
							command = new FinderAlarmCommand(application, request);
							break;
						}
						command = new AlarmCommand(application, request);
						break;
					case 5:
						// A reset with a body stops every running command, removes it through the
						// iterator to avoid concurrent modification, and deletes its stored row
						// before the reset command itself is recorded. A reset without a body
						// fails.
						boolean reset = (request.body != null) && (request.body.length() > 0);
						if (reset) {
							command = new ResetCommand(request);
							Iterator<Long> i = commands.keySet().iterator();
							while (i.hasNext()) {
								long id = i.next();
								ATCommand old = commands.get(id);
								old.onStop();
								i.remove();
								RemoteATDatabase.getInstance().deleteRequest(id);
							}
						} else
							request.complete(false);
						break;
					case 8:
						command = new LockCommand(request);
						break;
					default:
						request.complete(false);
					}
					// Setting remoteManager routes the command's result back to onResult.
					if (command != null) {
						request.remoteManager = this;
						commands.put(request.timestamp, command);
						command.start();
					}
				}
			}
			return true;
		}
		return false;
	}
	@Override
	public final void onResult(long timestamp, boolean success) {
		removeCommand(timestamp);
		if (!success) {
			RemoteATDatabase.getInstance().deleteRequest(timestamp);
		}
	}
}
