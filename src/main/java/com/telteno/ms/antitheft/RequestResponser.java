/*
 * Sends the reply to a remote anti-theft request, either over HTTP to the server or as an SMS
 * through SMSSenderHelper. sendResponse(true) posts responseTask on the creating thread's looper,
 * and sendResponse(false) starts the SMS send at most once until released. When sending ends, the
 * request is told through onResponseSent, or, with no request, the instance releases itself.
 * release cancels pending work and unregisters the SMS sent receiver.
 */
package com.telteno.ms.antitheft;

import android.os.Handler;
import android.os.Looper;

import com.telteno.common.DeviceInformation;
import com.telteno.common.SMSSenderHelper;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.updater.MspMessageType;
import com.telteno.updater.MspParamFactory;
import com.telteno.updater.MspProtocol;
import com.telteno.updater.MspRequest;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

final class RequestResponser implements SMSSenderHelper.MessageSenderListener {
	
	/**
	 * Bound to the constructing thread's looper and shared with SMSSenderHelper, so release can
	 * cancel both.
	 */
	final Handler handler;
	private final MobileSecurityApplication application;
	private final String phoneNumber;
	private final String message;
	private final ATCommandRequest request;
	SMSSenderHelper senderHelper;
	
	interface IResponseSentListener {
		void onResponseSent(RequestResponser manager);
	}
	
	RequestResponser(String phoneNumber, String message, ATCommandRequest request) {
		this.phoneNumber = phoneNumber;
		this.message = message;
		this.request = request;
		handler = new Handler(Looper.myLooper());
		application = MobileSecurityApplication.getInstance();
	}
	
	/**
	 * Nulling senderHelper and sentReceiver means a second call does no further unregistering.
	 */
	final void release() {
		handler.removeCallbacksAndMessages(null);
		if (senderHelper != null) {
			SMSSenderHelper helper = senderHelper;
			helper.handler.removeCallbacksAndMessages(null);
			if (helper.sentReceiver != null) {
				helper.application.unregisterReceiver(helper.sentReceiver);
				helper.sentReceiver = null;
			}
			senderHelper = null;
		}
	}
	
	final void sendResponse(boolean delay) {
		if (delay) {
			handler.removeCallbacks(responseTask);
			// A zero delay still defers the HTTP work to a later turn of the looper, and removing
			// first keeps only one task queued.
			handler.postDelayed(responseTask, 0L);
			return;
		}
		// Once a helper exists, further calls do nothing until release clears it.
		if (senderHelper == null) {
			senderHelper = new SMSSenderHelper(phoneNumber, message, this, handler);
			senderHelper.send();
		}
	}
	
	@Override
	public final void onSendFinished() {
		if (request != null)
			request.onResponseSent(this);
		else
			release();
	}
	
	private final Runnable responseTask = new Runnable() {
		@Override
		public void run() {
			boolean sent = false;
			try {
				MspProtocol client = new MspProtocol(application);
				String baseUrl = client.paramFactory.buildUrl(MspMessageType.mmtAntitheftResponseMessage);
				MspParamFactory factory = client.paramFactory;
				Hashtable<String, String> params = new Hashtable<String, String>();
				// Both values are URL-encoded as UTF-8 before being appended to the base URL.
				params.put("KEY", URLEncoder.encode(FsmsUpdateInformation.getInstance(factory.context).getDownloadUrl(), "UTF-8"));
				params.put("MESSAGE", URLEncoder.encode(message, "UTF-8"));
				URL url = new URL(MspProtocol.appendParams(baseUrl, params));
				// The reply counts as sent only on HTTP 200. Any exception counts as failure.
				InputStream in = client.getResponseStream(MspRequest.openAndConnectGet(url));
				sent = in != null;
				if (in != null)
					in.close();
			} catch (Exception e) {
			} finally {
				// Falling back to SMS needs all three conditions. For example, on SDK 16 with the
				// flag true and no response, an SMS is sent; on SDK 17 a failure is still reported
				// as finished.
				if (application.getResources().getBoolean(R.bool.try_response_more_alwayz_sdk17)
						&& !sent && DeviceInformation.getSdkVersion() < 17)
					// when sending is failed, we try to get back to native sms capability
					sendResponse(false);
				else {
					if (request != null)
						request.onResponseSent(RequestResponser.this);
					else
						RequestResponser.this.release();
				}
			}
		}
	};
}
