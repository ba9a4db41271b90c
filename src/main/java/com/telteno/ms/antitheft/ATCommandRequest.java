/*
 * Holds one remote anti-theft request: the sender's address, the command type, a timestamp that
 * also serves as its identifier, the message body, an argument and a password. Creating it takes a
 * partial wake lock that keeps the CPU awake while the command runs. A command calls
 * sendResponse(), which builds the reply and hands it to a RequestResponser with this object as
 * listener. Either onResponseSent() or the no-address path then calls command.postResult(true),
 * which leads back to complete(). complete() reports the outcome to remoteManager, or deletes the
 * stored request on failure, and releases the wake lock.
 */
package com.telteno.ms.antitheft;

import android.content.Context;
import android.os.PowerManager;

import com.telteno.common.NotificationHandler;
import com.telteno.common.SMSSenderHelper;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.InfoXmlData;

import java.util.Calendar;
import java.util.TimeZone;

public final class ATCommandRequest implements RequestResponser.IResponseSentListener
{
	/**
	 * Six zero-padded GMT fields separated by colons (year, month, day, hour, minute, second),
	 * then the license key and the body, each after a semicolon.
	 */
	private String timestampFormat = "%04d:%02d:%02d:%02d:%02d:%02d;%s;%s";
	
	private ATCommand command;
	private String payload;
	private final String messageTag = "ATMSGREC";
	private final char delimiter = ';';
	
	final String address;
	final int commandType;
	final long timestamp;
	final String body;
	final String argument;

	final String password;

	/**
	 * Assigned from outside; while it is null, a failed request is deleted from the database
	 * instead of being reported.
	 */
	RemoteATManager remoteManager;
	/**
	 * Null when no PowerManager is available, in which case complete() has nothing to release.
	 */
	PowerManager.WakeLock wakeLock;

	
	ATCommandRequest(long timestamp, int commandType, String body, String address, String argument, String password)
	{		
		this.timestamp = timestamp;
		this.commandType = commandType;
		this.body = body;
		this.address = address;
		this.argument = argument;
		this.password = password;
		
		MobileSecurityApplication app = MobileSecurityApplication.getInstance();
		
		PowerManager powerManager =
				(PowerManager) app.getSystemService(Context.POWER_SERVICE);
		
		if (powerManager != null) 
		{
			wakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK,
					"ATCommandRequest" + timestamp
					);
			// Not reference-counted, so a single release() frees the lock however many times it
			// was acquired.
			wakeLock.setReferenceCounted(false);
			
			if (wakeLock != null && wakeLock.isHeld() == false)
			{
				// 600000 ms is 10 minutes; the lock lapses by itself if complete() is never
				// reached.
				wakeLock.acquire(600000);
			}
		}
	}

	final void sendResponse(String message, long timestamp, ATCommand command)
	{
		this.command = command;
		
		// A non-empty body marks a request that expects the structured reply: keyword, timestamp,
		// then message. Only these requests may send by SMS.
		boolean sendNotification = body != null && body.length() > 0;
		
		if (sendNotification == true)
		{
			String responseKeyword = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getInstance()).getInfoXmlValue(InfoXmlData.InfoXmlKey.SERVICE_AT_RESPONSE_KEYWORD);
			
			StringBuilderWithDelimiter sb = new StringBuilderWithDelimiter();
			// Null or empty parts are skipped. For example, keyword "K", timestamp "T" and a null
			// message give "K;T". A missing license key makes formatTimestamp() return null, which
			// drops that part.
			sb.append(responseKeyword)
				.append(formatTimestamp(timestamp))
				.append(message);
			
			this.payload = sb.toString();
		}
		else
		{
			this.payload = message;
		}

		// With no address or no payload there is nothing to send, so the command is told to finish
		// at once.
		if (this.address != null
				&& this.address.length() > 0
				&& this.payload != null
				&& this.payload.length() > 0
				)
		{
			RequestResponser responser = new RequestResponser(this.address, this.payload, this);
			final boolean allowSMSSending = sendNotification;
            responser.sendResponse(allowSMSSending);
		}
		else
		{
			if (this.command != null)
			{
				// Delivery is reported as successful even though nothing was sent.
				this.command.postResult(true);
			}
			else
			{
				this.complete(false);
			}
		}

		if (command.getCommandType() == 5)
		{
			NotificationHandler notHandler = new NotificationHandler(MobileSecurityApplication.getInstance());
			notHandler.show(-42);
		}
	}

	/**
	 * Clears pending handler work on both the responser and its SMS helper, unregisters the sent
	 * receiver and drops the helper, so no later callback can act on this request.
	 */
	@Override
	public final void onResponseSent(RequestResponser responser)
	{
		if (responser != null)
		{
			responser.handler.removeCallbacksAndMessages(null);

			if (responser.senderHelper != null)
			{
				SMSSenderHelper helper = responser.senderHelper;
				helper.handler.removeCallbacksAndMessages(null);

				if (helper.sentReceiver != null)
				{
					helper.application.unregisterReceiver(helper.sentReceiver);
					helper.sentReceiver = null;
				}
				responser.senderHelper = null;
			}
		}

  
		if (this.command != null)
		{
			this.command.postResult(true);
		}
		else
		{
			this.complete(false);
		}
	}

	/**
	 * Called through ATCommand with the result of canFinish(). The wake lock is released only if
	 * it is still held, because its 10-minute timeout may already have released it.
	 */
	final void complete(boolean success)
	{
		if (this.remoteManager != null)
		{
			this.remoteManager.onResult(this.timestamp, success);
		}
		else if (success == false)
		{
			RemoteATDatabase.getInstance().deleteRequest(this.timestamp);
		}

		if (wakeLock != null)
		{
			if (wakeLock.isHeld() == true)
			{
				wakeLock.release();
			}
		}
	}

	/**
	 * Returns null when there is no license key. The time zone is set after the millis, so the
	 * fields are read as GMT. MONTH starts at 0, so January prints as 01.
	 */
	final String formatTimestamp(long timestamp)
	{
		String licenseKey = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getInstance()).getLicenseKey();
		
		if (licenseKey == null || licenseKey.length() == 0) return null;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return String.format(
				timestampFormat
				, calendar.get(Calendar.YEAR)
				, calendar.get(Calendar.MONTH) + 1
				, calendar.get(Calendar.DAY_OF_MONTH)
				, calendar.get(Calendar.HOUR_OF_DAY)
				, calendar.get(Calendar.MINUTE)
				, calendar.get(Calendar.SECOND)
				, licenseKey
				, this.body
				);
	}

	/**
	 * A non-static inner class, so callers elsewhere build it through a request instance. It puts
	 * ';' only between non-empty parts: append("A"), append(null), append("B") gives "A;B".
	 */
	class StringBuilderWithDelimiter
	{
		private final char delimiter = ';';
		private final StringBuilder builder;

		public StringBuilderWithDelimiter()
		{
			this.builder = new StringBuilder();
		}

		public final StringBuilderWithDelimiter append(String text)
		{
			if (text != null && text.length() > 0)
			{
				if (this.builder.length() > 0)
				{
					builder.append(this.delimiter);
				}

				this.builder.append(text);
			}

			return this;
		}

		@Override
		public String toString()
		{
			return this.builder.toString();
		}
	}

	/**
	 * Callback carrying the request timestamp as identifier and whether the request may finish.
	 */
	interface RequestListener
	{
		void onResult(long identifier, boolean canFinish);
	}
}
