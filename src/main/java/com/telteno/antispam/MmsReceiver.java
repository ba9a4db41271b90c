package com.telteno.antispam;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.telteno.core.feature.Feature;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;

public class MmsReceiver extends BroadcastReceiver {
    /**
     * abortBroadcast only takes effect on an ordered broadcast, so this receiver must run before
     * the receivers it should hide the message from.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // nothing to do if call blocker is not active
        if(!Feature.CALL_BLOCKER.isActive(context)) {
            // Checked before any parsing so that nothing is done while the feature is off.
            return;
        }
        
        // perform an initial check if we should be dealing with the intent in
        // the first place as it's supposed to give us an MMS
        if(!"android.provider.Telephony.WAP_PUSH_RECEIVED".equalsIgnoreCase(intent.getAction()) || 
                !"application/vnd.wap.mms-message".equalsIgnoreCase(intent.getType())) {
            return;
        }
        
        // get the byte array from the intent
        byte[] data = intent.getByteArrayExtra("data");
                
        // make sure there's something
        if(data == null) {
            return;
        }
        
        // parse the PDU to get the sender information
        GenericPdu pdu = new PduParser(data, false).parse();
        // A null parse result or a missing From header leaves sender null, which ends processing
        // below.
        String sender;
        if (pdu == null) {
            sender = null;
        } else {
            EncodedStringValue from = pdu.getFrom();
            sender = (from == null) ? null : from.getString();
        }
        
        // okay, do we have a sender address?
        if((sender == null) || (sender.length() <= 0)) {
            return;
        }
        
        // find a matching entry, if one exists
        ContentValues result = AntiSpamSmsReceivedHandler.findBlacklistMatch(context, sender);
        
        // found one?
        if(result != null) {
            // do not notify other apps
            abortBroadcast();
            
            // log the SMS
            CallSmsLog.Sms.logSms(context, result);
        }             
    }
}
