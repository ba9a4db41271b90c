package com.telteno.antispam;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.telteno.common.PhoneNumberUtility;
import com.telteno.core.feature.Feature;

import java.util.ArrayList;

/**
 * Cancels outgoing calls to numbers whose black list entry has c3 = 1, shows the user a toast, and
 * logs the call.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        // we are not available
        Feature feature = Feature.CALL_BLOCKER;
        // Available if either flag resource is true and the feature is supported.
        boolean available = (context.getResources().getBoolean(feature.freeResId) && feature.isAvailable(context))
                || (context.getResources().getBoolean(feature.fullResId) && feature.isAvailable(context));
        if(!available) {
            return;
        }    
              
        // there's nothing to do here if call blocker is not active
        if(!Feature.CALL_BLOCKER.isActive(context)) {
            return;
        }
        
        // if the intent got for some reason one we don't want in here, quit
        if(!Intent.ACTION_NEW_OUTGOING_CALL.equalsIgnoreCase(intent.getAction())) {
            return;
        }

        // get the number of the outgoing call
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        
        // outgoing phone calls to emergency numbers are not blocked	
        if(PhoneNumberUtility.isEmergencyNumber(number)) {
        	// Also drops the exact number string from the in-memory list, then returns before any
        	// black list lookup.
        	Blacklist.removeBlockedNumber(number);
            return;
        }
        
        // search the Blacklist entries to find the entry which has a black list for the outgoing number
        ArrayList result = Blacklist.queryEntries(context, new String[] { "c0", "c1" },
                "c3= 1");
        // queryEntries returns null when there are no rows, so both null and empty are checked.
        if(result != null && (result.isEmpty() == false)) {
            ContentValues contentValues = Blacklist.findMatchingEntry(number, result);
            if(contentValues != null) {
            	// Setting null result data cancels the outgoing call, and abortBroadcast stops
            	// later receivers from seeing it.
            	this.setResultData(null);
                this.abortBroadcast();

                // also inform the user
                Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.msg_outgoing_call_blocked),
                        Toast.LENGTH_SHORT).show();
                // Type 0 marks an outgoing call in the call log table.
                CallSmsLog.Call.logCall(context, contentValues, 0);
            }
        }
	}
}
