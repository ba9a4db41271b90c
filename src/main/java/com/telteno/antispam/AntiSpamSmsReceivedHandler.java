/*
 * Checks each incoming SMS against the blocklist while the call-blocker feature is active. When
 * the sender matches an entry whose SMS-blocking column c4 is 1, the message goes to the
 * dispatcher's pending queue, a log row is written from the matched values, the discard flag is
 * set and true is returned. Otherwise the flag is cleared and false is returned.
 */
package com.telteno.antispam;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.SmsMessage;

import com.telteno.common.BooleanRef;
import com.telteno.core.ISmsReceivedHandler;
import com.telteno.core.SimpleSmsMessage;
import com.telteno.core.SmsDispatcher;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;

public class AntiSpamSmsReceivedHandler implements ISmsReceivedHandler
{
    /**
     * The feature check in onSmsReceived uses this stored instance, while the lookup and logging
     * use the application passed in with each call.
     */
    private MobileSecurityApplication application = null;

    public AntiSpamSmsReceivedHandler(MobileSecurityApplication application)
    {
        this.application = application;
    }

    @Override
    public final boolean onSmsReceived(MobileSecurityApplication application, final SmsMessage message, SmsDispatcher dispatcher, BooleanRef discardMessageRef)
    {
        // A null message is rejected before discardMessageRef is touched, so the flag keeps
        // whatever value the caller gave it.
        if (message == null)
            return false;

        // Wrap the sender and body in a message object
        final SimpleSmsMessage simpleMessage = new SimpleSmsMessage(message.getOriginatingAddress(), message.getDisplayMessageBody());

        // This also returns before discardMessageRef is reset.
        if (!Feature.CALL_BLOCKER.isActive(this.application))
        return false;

        // Assume false at start
        if (discardMessageRef != null)
        discardMessageRef.value = false;

        // Find possible blacklist matches
        ContentValues contentValues = AntiSpamSmsReceivedHandler.findBlacklistMatch((Context) application, message.getOriginatingAddress());

        if (contentValues != null)
        {
            // The contact is blacklisted

            // Set the result to true if the reference has been given
            if (discardMessageRef != null)
            discardMessageRef.value = true;

            dispatcher.queuePendingMessage(simpleMessage);
            CallSmsLog.Sms.logSms((Context) application, contentValues);

            return true;
        }

        return false;
    }

    @Override
    public final int getPriority()
    {
        return 0;
    }

    /**
     * Returns null when the feature is off, when no entry has SMS blocking set, or when no entry
     * matches. Otherwise it returns the matching entry's c0 number and c1 label.
     */
    static ContentValues findBlacklistMatch(Context context, String phoneNumber)
    {
        if (!Feature.CALL_BLOCKER.isActive(context))
        return null;

        String[] columns = { "c0", "c1" };
        String selection = "c4= 1";
        // Only entries with incoming SMS blocking switched on are fetched, so a number blocked
        // just for calls is not matched here.
        ArrayList blacklist = Blacklist.queryEntries(context, columns, selection);

        if (blacklist == null || blacklist.isEmpty())
        return null;

        return Blacklist.findMatchingEntry(phoneNumber, blacklist);
    }

    @Override
    public final boolean handleSmsText(MobileSecurityApplication application, String text)
    {
        return false;
    }
}
