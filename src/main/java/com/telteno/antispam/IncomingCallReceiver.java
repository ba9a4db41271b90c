package com.telteno.antispam;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;

/**
 * Ends a ringing call from a blocked number. It then logs the call and removes it from the system
 * call log on a background thread.
 */
public class IncomingCallReceiver extends BroadcastReceiver {
	// Made on the first blocked call, not with the receiver: a test host (Robolectric) creates the
	// manifest's receivers before the program's application exists.
	private TelephonyHandler telephonyHandler = null;

	private AudioManager audioManager = null;

	@Override
	public void onReceive(Context context, Intent intent) {
        // if the intent got for some reason one we don't want in here,
        // quit
        if(!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }

        // we don't want anything but a ringing call
        if(!TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            return;
        }

        // check if given number is in black list and should be blocked
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        // Checks only the in-memory list, so a number is not blocked until the blacklist handler
        // has loaded it.
        if (!Blacklist.isBlocked(number)) {
            return;
        }
 
        if (this.telephonyHandler == null) {
            this.telephonyHandler = new TelephonyHandler(MobileSecurityApplication.getInstance());
            this.audioManager = (AudioManager) MobileSecurityApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        }

        // first silence the phone
        int currentRingerMode = this.audioManager.getRingerMode();
        // The previous ringer mode is saved so the background thread can restore it. The phone is
        // silenced before endCall so it does not ring in the meantime.
        this.audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        // kill the call
        this.telephonyHandler.endCall(); 

        // finally, post-process the ringing event
        new Thread(new PostBlockingRunnable(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER),
                currentRingerMode)).start();
	}

	/**
	 * Runs on its own thread because it can block for up to 5 seconds waiting for the call log.
	 */
	class PostBlockingRunnable implements Runnable {
		private final String number;
		private final int ringerMode;

		PostBlockingRunnable(String number, int ringerMode) {
			this.number = number;
			this.ringerMode = ringerMode;
		}

		@Override
		public void run() {
			// first restore ringer
			final Context context = MobileSecurityApplication.getInstance();	
			// The ringer is restored first, before any logging or waiting.
			IncomingCallReceiver.this.audioManager.setRingerMode(this.ringerMode);
			if(this.number != null) {
				// Only entries with c2 = 1 are considered. If there are none, nothing is logged or
				// deleted.
				ArrayList result = Blacklist.queryEntries(context, new String[] { "c0", "c1" }, "c2= 1");
				
				if(result != null && (result.isEmpty() == false)) {
				    ContentValues contentValues = Blacklist.findMatchingEntry(this.number, result);
				    CallSmsLog.Call.logCall(context, contentValues, 1);

					/*
					 * The blocked call still ends up in the Android call log, so
					 * wait for it to be logged and then delete it
					 */

					// now wait for the call log to update
					ContentObserver observer = new ContentObserver(null) {
						@Override
						public void onChange(boolean selfChange) {
							// Locks the observer itself, which is the same monitor the waiting
							// thread holds, so notify wakes that thread.
							synchronized (this) {
								notify();
							}
						}
					};
					try {
						synchronized(observer) {
							// Registration happens while holding the monitor, so a change that
							// arrives before wait can only call notify after wait releases the
							// monitor, and the change is not lost.
							context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, observer);
							// Gives up after 5000 ms and continues whether or not the call log
							// changed.
							observer.wait(5000);
						}
					} catch(InterruptedException e) {
						
					}
					
					context.getContentResolver().unregisterContentObserver(observer);

					// finally, find the last call log for the blocked number and remove it
					int id = -1;
					Cursor cursor = null;
					try {
					    // Newest first, so the first row is the latest call logged under this
					    // exact number string.
					    cursor = context.getContentResolver().query(
				                CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls._ID  },
				                CallLog.Calls.NUMBER + "=?", new String[] { this.number }, CallLog.Calls.DATE + " desc");
						if(cursor.moveToFirst()) {
							id = cursor.getInt(0);
						}
					} catch(Exception e) {
					    //Ignore
					} finally {
					    if(cursor != null) {
					        cursor.close();
					    }
					}
		
					// id stays -1 when no row was found or the query failed.
					if(id >= 0) {
						// and erase the log
					    context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
								CallLog.Calls._ID + "=?", new String[] { Integer.toString(id) });
					}
				}
			}
		}	
	}	
}
