package com.telteno.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class SMSSenderHelper {

	/**
	 * SMS sending callback.
	 */
	public interface MessageSenderListener {
		void onSendFinished();
	}

	private static AtomicInteger requestCodeCounter = new AtomicInteger();
	public final MobileSecurityApplication application;
	public final Handler handler;

	private final String sentAction = "com.telteno.common.pending_intent_sms_sent";
	private final MessageSenderListener listener;
	private final String phoneNumber;
	private final String messageText;

	private final long messageId;
	private final String messageIdExtra = "extra.message_id";
	private final String partIndexExtra = "extra.msg_part_index";

	private int partCount;
	private int receivedPartCount;
	private int attemptCount;
	private boolean anyPartFailed;

	private final int maxAttempts = 4;
	private final int retryDelayMs = 5000;

	private final Integer[] stopResultCodes = new Integer[]{
			SmsManager.RESULT_ERROR_RADIO_OFF,
			SmsManager.RESULT_ERROR_NO_SERVICE,
			SmsManager.RESULT_ERROR_NULL_PDU
	};

	private boolean sendStarted = false;

	private final Runnable sendRunnable = new Runnable() {
		@Override
		public void run() {
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> parts = smsManager.divideMessage(messageText);
			partCount = parts.size();
			receivedPartCount = 0;
			anyPartFailed = false;
			ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>();
			for (int i = 0; i < partCount; i++) {
				Intent sendIntent = new Intent(sentAction);
				sendIntent.putExtra(messageIdExtra, messageId);
				sendIntent.putExtra(partIndexExtra, i);
				PendingIntent sendPI = PendingIntent.getBroadcast(MobileSecurityApplication.getInstance(), requestCodeCounter.incrementAndGet(), sendIntent, PendingIntent.FLAG_ONE_SHOT);
				sendIntents.add(sendPI);
			}
			SmsSender.sendSmsAsync(phoneNumber, messageText, sendIntents);
		}
	};

	public SMSSentReceiver sentReceiver;
	/**
	 * Initialize sender helper.
	 *
	 * @param phoneNumber recipient phone number, cannot be null, cannot be empty.
	 * @param messageText Message text, cannot be null, cannot be empty.
	 * @param handler     handler where the sending will be executed. Cannot be null. Call from Handler thread.
	 */
	public SMSSenderHelper(String phoneNumber, String messageText, MessageSenderListener listener, Handler handler) {
		this.phoneNumber = phoneNumber;
		this.messageText = messageText;
		this.handler = handler;
		this.application = MobileSecurityApplication.getInstance();
		this.listener = listener;
		this.messageId = System.currentTimeMillis();

		// Create and prepare broadcast receiver for pending intent
		sentReceiver = new SMSSentReceiver();
		MobileSecurityApplication.getInstance().registerReceiver(sentReceiver, new IntentFilter(sentAction));
	}

	public SMSSenderHelper(String phoneNumber, String messageText, MessageSenderListener listener) {
		this(phoneNumber, messageText, listener, new Handler(Looper.myLooper()));
	}

	/**
	 * Starts sending process.
	 * Retry can be done several times if some attempted fail.
	 */
	public final boolean send() {

		if (phoneNumber == null || phoneNumber.length() == 0 || messageText == null || messageText.length() == 0) {
			return stop();
		}

		if (sentReceiver == null) {
			return false; // This shouldn't happen but just in case
		}

		if (sendStarted) {
			return false; // Send is already started
		}

		sendStarted = true;
		scheduleAttempt(0);
		return true;
	}

	private boolean stop() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				handler.removeCallbacksAndMessages(null);
				if (sentReceiver != null) {
					application.unregisterReceiver(sentReceiver);
					sentReceiver = null;
				}

				if (listener != null) {
					listener.onSendFinished();
				}
			}
		});

		return false;
	}

	/**
	 * Cancels pending attempts, unregisters the receiver and notifies the listener immediately.
	 */
	private void finishSending() {
		handler.removeCallbacksAndMessages(null);
		if (sentReceiver != null) {
			application.unregisterReceiver(sentReceiver);
			sentReceiver = null;
		}

		if (listener != null) {
			listener.onSendFinished();
		}
	}

	private void scheduleAttempt(int delay) {
		attemptCount++;
		handler.removeCallbacks(sendRunnable);
		handler.postDelayed(sendRunnable, delay);
	}

	/**
	 * Receiver for handling the pending intents. Will detect errors from message parts
	 * and react to it accordingly. If any part has failed once all parts are reported,
	 * the message is sent again, up to the maximum number of attempts.
	 */
	public class SMSSentReceiver extends BroadcastReceiver {

		private SMSSenderHelper owner;

		private SMSSentReceiver() {
			owner = SMSSenderHelper.this;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(sentAction)) {
				int resultCode = getResultCode();

				long messageId = intent.getLongExtra("extra.message_id", -1);

				// Make sure the message was targeted to this instance
				if (messageId == owner.messageId) {

					int partIndex = intent.getIntExtra("extra.msg_part_index", -1);

					if (Arrays.asList(stopResultCodes).contains(resultCode)) {
						// On fail, do not retry
						owner.finishSending();
						return;
					}

					anyPartFailed = resultCode != Activity.RESULT_OK ? true : anyPartFailed;
					receivedPartCount++;

					if (partCount == receivedPartCount) {
						if (!anyPartFailed) {
							// All parts were sent
							owner.finishSending();
							return;
						} else if (attemptCount < maxAttempts) {
							// Try to send the message few more times
							owner.scheduleAttempt(attemptCount * retryDelayMs);
							return;
						}

						owner.finishSending();
					}
				}
			}
		}
	}
}
