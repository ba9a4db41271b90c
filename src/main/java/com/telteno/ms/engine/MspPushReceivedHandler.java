/*
 * SMS handler that recognizes an admin update command and, when it matches, schedules a
 * subscription check. Both entry points wrap their input in a SimpleSmsMessage and share
 * handleUpdateCommand. For a received SMS the removed flag is first cleared, then on a match it is
 * set and the message is queued with the dispatcher; plain text passes neither flag nor
 * dispatcher, so only the scheduling happens.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.telephony.SmsMessage;

import com.telteno.antitheft.AdminSmsParser;
import com.telteno.common.BooleanRef;
import com.telteno.core.ISmsReceivedHandler;
import com.telteno.core.SimpleSmsMessage;
import com.telteno.core.SmsDispatcher;
import com.telteno.updater.UpdateScheduler;

public class MspPushReceivedHandler implements ISmsReceivedHandler {

	private MobileSecurityApplication application;

	public MspPushReceivedHandler(MobileSecurityApplication application) {
		this.application = application;
	}
	
	private static boolean handleUpdateCommand(Context context, SimpleSmsMessage msg, SmsDispatcher dispatcher, BooleanRef removed) {
		if ("cmd_update".equals(AdminSmsParser.parseCommand(context, msg.body, 2))) {
			long now = 0;
			// The scheduler is given a time of 0.
			UpdateScheduler.getSubscriptionCheckScheduler().scheduleUpdate(now);

			// Flag and dispatcher are touched only on a match and only when they were given.
			if (removed != null)
				removed.value = true;
			if (dispatcher != null)
				dispatcher.queuePendingMessage(msg);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final int getPriority() {
		return 3;
	}

	@Override
	public final boolean handleSmsText(MobileSecurityApplication context, String message) {
		return handleUpdateCommand(context, new SimpleSmsMessage(null, message), null, null);
	}

	@Override
	public final boolean onSmsReceived(MobileSecurityApplication context, android.telephony.SmsMessage message, SmsDispatcher dispatcher, BooleanRef removed) {
		// A null SMS is reported as not handled and leaves the removed flag unchanged.
		if (message != null) {
			SimpleSmsMessage msg = new SimpleSmsMessage(message.getOriginatingAddress(), message.getDisplayMessageBody());
			if (removed != null)
				removed.value = false;
			return handleUpdateCommand(context, msg, dispatcher, removed);
		}
		return false;
	}
}
