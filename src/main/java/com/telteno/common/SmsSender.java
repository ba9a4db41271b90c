/*
 * Sends a text message to one receiver, splitting the body into SMS-sized parts with divideMessage
 * and sending them as one multipart message. On devices reported as Galaxy S2 it first tries a
 * nine-argument sendMultipartTextMessage found by reflection, then falls back to the public
 * five-argument call. Every failure is swallowed, so callers get no error. sendSmsAsync runs the
 * same send on a new thread per call.
 */
package com.telteno.common;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SmsSender {
	
	public static void sendSms(String receiver, String body) {
		// An empty list asks for no sent notifications.
		sendSms(receiver, body, new ArrayList<PendingIntent>());
	}
	
	/**
	 * Uses the reflection to access sendMultipartTextMessage as it is hidden.
	 */
	private static void sendMultipartReflectively(SmsManager smsManager, String receiver, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents)
		throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Class<? extends SmsManager> smsManagerClass = smsManager.getClass();
		// getMethod throws NoSuchMethodException when the device class lacks this signature, which
		// sends sendSms to its fallback.
		Method m = smsManagerClass.getMethod("sendMultipartTextMessage", String.class, String.class, ArrayList.class, ArrayList.class, 
				ArrayList.class, boolean.class, int.class, int.class, int.class);
		m.invoke(smsManager, receiver, null, parts, sentIntents, null, false, 0, 0, 0);
	}

	public static void sendSms(String receiver, String body, ArrayList<PendingIntent> sentIntents) {

		// Null arguments or an empty receiver return without sending; an empty body is not
		// rejected here.
		if (receiver == null || body == null || receiver.length() == 0)
			return;

		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(body);
		
		if (DeviceInformation.isGalaxyS2()) {
			try {
				sendMultipartReflectively(smsManager, receiver, parts, sentIntents);
			} catch (Exception ex) {
				try {
					smsManager.sendMultipartTextMessage(receiver, null, parts, sentIntents, null);
				} catch (Exception e) {
				}
			}
		} else {
			try {
				smsManager.sendMultipartTextMessage(receiver, null, parts, sentIntents, null);
			} catch (Exception e) {
			}
		}
	}

	public static void sendSmsAsync(final String receiver, final String body, final ArrayList<PendingIntent> sentIntents) {
		Thread t = new Thread() {
			@Override
			public final void run() {
				sendSms(receiver, body, sentIntents);
			}
		};
		t.start();
	}

}
