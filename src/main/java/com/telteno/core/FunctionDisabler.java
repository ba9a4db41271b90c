package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs registered callbacks once a delay has passed, or earlier when the screen turns off or the
 * user unlocks. All callbacks share one trigger id, so each new schedule moves the deadline for
 * every pending callback.
 */
public class FunctionDisabler implements Handler.Callback {
	
	private static final int TRIGGER_FINEGRAINED = 1;
	
	private static final int TRIGGER_SCREEN_DEPENDENT = 2;

	private static FunctionDisabler instance = null;

	/**
	 * deadlines maps a trigger id to its elapsedRealtime deadline, and callbacks maps it to a
	 * callback set. Each map is null when empty.
	 */
	private HashMap deadlines = null;
	private HashMap callbacks = null;

	private final Handler handler;
	
	private ScreenOffReceiver screenOffReceiver = null;

	/** Context, applies to receivers only */
	private final Context context;

	/**
	 * Runs and forgets the callbacks for callId. Removing the last deadline also unregisters the
	 * screen receiver.
	 */
	private void executeCallbacks(final int callId) {
		// Remove callbacks
		if (callbacks != null) {
			Set callbackSet = (Set) callbacks.get(callId);
			if (callbackSet != null) {
				for (Object callbackObj : callbackSet) {
					Callback callback = (Callback) callbackObj;
					callback.onTriggered();
				}
				callbacks.remove(callId);
				if (callbacks.size() == 0) {
					// There are no callbacks left, remove map
					callbacks = null;
				}
			}
		}
		if (deadlines != null) {
			deadlines.remove(callId);
			if (deadlines.size() == 0) {
				// There are no deadlines left, remove map
				deadlines = null;
				
				if (screenOffReceiver != null) {
					context.unregisterReceiver(screenOffReceiver);
					screenOffReceiver = null;
				}
			}
		}
	}
	
	private FunctionDisabler(Context context) {
		this.context = context.getApplicationContext();
		// The Handler binds to the looper of the thread that first calls getInstance, so that
		// thread must have a Looper.
		this.handler = new Handler(this);
	}

	public synchronized static FunctionDisabler getInstance(Context context) {
		if (instance == null) {
			instance = new FunctionDisabler(context);
		}
		return instance;
	}

	public final synchronized void scheduleCallback(long uptimeMillisFromNow,
			Callback callback) {
		
		// Add deadline
		long deadline = SystemClock.elapsedRealtime() + uptimeMillisFromNow;
		if (deadlines == null) {
			deadlines = new HashMap(2);
		}
		// Overwrites any earlier deadline. Messages from earlier schedules then find time left and
		// do nothing.
		deadlines.put(TRIGGER_SCREEN_DEPENDENT, deadline);
		
		// Add callback
		if (callbacks == null) {
			callbacks = new HashMap(2);
		}
		Set callbackList = (Set) callbacks.get(TRIGGER_SCREEN_DEPENDENT);
		if (callbackList == null) {
			callbackList = new HashSet(2);
			callbacks.put(TRIGGER_SCREEN_DEPENDENT, callbackList);
		}
		// A set, so adding the same callback twice still runs it once.
		callbackList.add(callback);
		
		// Let's schedule handler message
		Message msg = handler.obtainMessage(FunctionDisabler.TRIGGER_FINEGRAINED);
		msg.arg1 = FunctionDisabler.TRIGGER_SCREEN_DEPENDENT;
		handler.sendMessageDelayed(msg, uptimeMillisFromNow);
		
		// Let's schedule screenOff broadcast receiver (if needed!)
		if (screenOffReceiver == null) {
			screenOffReceiver = new ScreenOffReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_USER_PRESENT);
			context.registerReceiver(screenOffReceiver, intentFilter);
		}
	}
	
	public final synchronized void runAllCallbacks() {
		// Preempt any scheduled task
		this.handler.removeMessages(FunctionDisabler.TRIGGER_FINEGRAINED);
		Message msg = this.handler.obtainMessage(FunctionDisabler.TRIGGER_FINEGRAINED + 1);
		msg.arg1 = TRIGGER_SCREEN_DEPENDENT;
		this.handler.sendMessage(msg);
	}
	
	/** 
	 * Runs the pending callbacks when the screen is turned off or the
	 * user unlocks the device.
	 */
	class ScreenOffReceiver extends BroadcastReceiver {

		private FunctionDisabler disabler = FunctionDisabler.this;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_OFF) || 
				action.equals(Intent.ACTION_USER_PRESENT)) {
				// Run the callbacks
				this.disabler.handler.sendEmptyMessage(TRIGGER_FINEGRAINED+1);
			}
		}

	}
	
	@Override
	public synchronized boolean handleMessage(Message message) {
		switch (message.what) {
		case TRIGGER_FINEGRAINED:
			// If message is fried or something weird is wrong in system, ensure that
			// deadline is reached before removing the callback
			int callId = message.arg1; 
			if (deadlines != null) {
				Long time = (Long) deadlines.get(callId);
				if (time != null) {
					long diff = time - SystemClock.elapsedRealtime();
					if (diff <= 0) {
						executeCallbacks(callId);
					}
				}
			}
			break;
		case TRIGGER_FINEGRAINED+1:
			if (deadlines != null) {
				// Let's make copy and iterate it to prevent ConcurrentModification
				Set triggerIds = new HashSet(deadlines.keySet());
				for (Object idObj : triggerIds) {
					executeCallbacks((Integer) idObj);
				}
			}
			break;
		default: 
			return false; // "Unknown"	
		}
		return true;
	}
	
	public interface Callback {
		public void onTriggered();
	}
}
