package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.telteno.common.BooleanRef;

/**
 * Feeds each PDU of an SMS_RECEIVED broadcast to the dispatcher, and aborts the broadcast if any
 * handled message asks for it.
 */
public class SmsReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()))
		{
			boolean abort = false;
			SmsMessage[] messages = null;
			BooleanRef abortBroadcast = new BooleanRef();
			SmsDispatcher dispatcher;
			Bundle bundle;

			bundle = intent.getExtras();
			if (bundle != null)
			{
				Object[] pdus;
				
				// Expects the extras to carry a "pdus" array holding one byte array per message
				// part.
				pdus = (Object[])bundle.get("pdus");
				messages = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++)
				{
					messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				}
			}
			
			if (messages != null)
			{
				dispatcher = RuntimeEngine.getInstance().getSmsDispatcher();
				for (SmsMessage msg : messages)
				{
					// Reset per message so one message's request cannot carry over; only handled
					// messages can set abort.
					abortBroadcast.value = false;
					if (dispatcher.dispatchSmsMessage(msg, abortBroadcast))
					{
						abort |= abortBroadcast.value;
					}
				}
			}
			if (abort)
			{
				abortBroadcast();
			}
		}
	}
}
