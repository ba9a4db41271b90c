package com.telteno.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsMessage;

import com.telteno.common.Base64LikeCoder;
import com.telteno.common.BooleanRef;
import com.telteno.common.BuildConfiguration;
import com.telteno.common.NotificationHandler;
import com.telteno.common.SubscriptionNumber;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.SmsStateKeeper;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.ActivationSmsOptOut;
import com.telteno.ms.ui.WelcomeScreenActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * activationKey holds the key set by the last isValidActivationMessage call. Read it only right
 * after that call returns true, because a failed check can leave an intermediate value.
 */
public class ActivationSmsHandler implements ISmsReceivedHandler {
	private String activationKey = null;
	
	private static ActivationSmsHandler instance = null;

	private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");
	
	private static final String[] PROJECTION = new String[]{"address", "body"};
	
	/**
	 * resultCode 1 means an activation key was found. resultCode 2 means key holds a subscription
	 * number.
	 */
	public class Result {
		private final int resultCode;
		
		/** Activation key */
		public final String key;

		public final SimpleSmsMessage smsMessage;
		
		public Result(int resultCode, String key, SimpleSmsMessage smsMessage) {
			this.resultCode = resultCode;
			this.key = key;
			this.smsMessage = smsMessage;
		}
	}

	/**
	 * Scans the 20 newest inbox messages, newest first. The first message giving either an
	 * activation key or a subscription number ends the scan. Returns null when reading is not
	 * permitted, the query fails or nothing matches.
	 */
	public final synchronized Result readActivationFromInbox(ContextWrapper context) {
		// Scan only if permissions and service state allow this
		if (!SmsStateKeeper.getInstance().canReadSms(context)) {
			return null;
		}
		
		// One message object is reused for every row.
		SimpleSmsMessage smsMsg = new SimpleSmsMessage(null, null);
		Result result = null;
		Cursor cursor = context.getContentResolver().query(INBOX_URI, PROJECTION,
				null, null, "date DESC LIMIT 20");
		if ( cursor != null ) try {
			if (cursor.moveToFirst()) {
			    do {
			    	smsMsg.setAddressAndBody(cursor.getString(0), cursor.getString(1));
					String body = smsMsg.body;
					if ((body != null && body.trim().contains("Anti-Virus activation:")) == false) {
		    			// Activation key not found, see if this was subscription number sms
		    			String subscNumber = extractSubscriptionNumber(smsMsg.body);
		    			if (subscNumber != null) {
		    				result = new Result(2, subscNumber, smsMsg);
		    			}
		    			// continue jumps to the loop condition, so a found subscription number
		    			// also ends the scan.
		    			continue;
					}
				    if (isValidActivationMessage(smsMsg) == false) {
				    	continue;
				    }
				    
					// Activation key is found, store it for use
					ApplicationSettings.getInstance().setActivationKey(activationKey);
					
					result = new Result(1, activationKey, smsMsg);
				    break;
			    } while (result == null && cursor.moveToNext());
			}
		} finally { 
		    cursor.close();
		}
		return result;
	}
	
	@Override
	public final boolean onSmsReceived(MobileSecurityApplication application, SmsMessage message, SmsDispatcher smsDispatcher, BooleanRef shouldAbort) {
		return handleActivationSms(application, new SimpleSmsMessage(message.getOriginatingAddress(), message.getDisplayMessageBody()), 
				smsDispatcher, shouldAbort);
	}

	@Override
	public final boolean handleSmsText(MobileSecurityApplication application, String smsBody) {
		return handleActivationSms(application, new SimpleSmsMessage(null, smsBody), null, null);
	}
	
	private boolean handleActivationSms(Context application, SimpleSmsMessage message, SmsDispatcher smsDispatcher, BooleanRef shouldAbort) {
		String body = message.body;
		// Messages without the activation marker go to the opt-out screen with their body and are
		// reported as not handled.
		if ((body != null && body.trim().contains("Anti-Virus activation:")) == false) {
			ActivationSmsOptOut.openWelcomeWithCode(
					application, message.body);
			return false;
		}
		if (shouldAbort != null) {
			shouldAbort.value = false;  // Default is don't abort
		}
		
		final boolean isActivation = isValidActivationMessage(message);
		if (isActivation == false) {
			// Not an activation message, return now
			return false;
		}
		
		// Any service state other than Undefined takes this branch. A boolean resource then
		// chooses between notifying and hiding the message, or deleting it from the inbox.
		boolean isRunningTrialVersion = SubscriptionManager.getInstance().updateInformation.getServiceState() != ServiceState.Undefined;
		if (isRunningTrialVersion) {
		
			if (application.getResources().getBoolean(2131689506)) {
				MobileSecurityApplication app = MobileSecurityApplication.getInstance();
				
				// Activation sms consumed from inbox
				NotificationHandler notHandler = new NotificationHandler(app);
				notHandler.show(-40, new Object[] {activationKey, true});
				
				// Should abort so this is hidden from user
				if (shouldAbort != null) {
					shouldAbort.value = true;
				}
			} else {
				// Remove the matching activation sms, if a dispatcher and
				// the sender address are available
				if (message.address != null && smsDispatcher != null) {
					// Deletion matches body and address exactly, so it needs the sender address.
					// The text-only path (handleSmsText) never deletes.
					String body2 = message.body;
					String address = message.address;
			        String[] originalArgs = new String[]{body2, address};
			        SmsDispatcher.deleteMatchingSms(smsDispatcher.application, "body=? and address=?", originalArgs);
				}
			}
			
		} else {
			// Consume this activation message and store the key to configs
			
			// Store the activation key, it will be used during activation
			ApplicationSettings.getInstance().setActivationKey(activationKey);
			// the activation screen takes it
			Intent activation = new Intent(application, WelcomeScreenActivity.class);
			activation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			application.startActivity(activation);
			
			if (shouldAbort != null) {
				shouldAbort.value = true;
			}
		}
		return true;
	}

	@Override
	public final int getPriority() {
		return 10;
	}
	
	public static void deleteActivationSms(MobileSecurityApplication application) {
		// If history is disabled for consumed activation sms, then delete them
        boolean keepConsumedSms = BuildConfiguration.getInstance().resources.getBoolean(2131689510);
        if (keepConsumedSms) {
			return;
		}
		// Matches bodies that contain the activation marker and end with ";".
		SmsDispatcher.deleteMatchingSms(application, "body LIKE '%Anti-Virus activation:%;'", null);
	}

	public static synchronized ActivationSmsHandler getInstance() {
		if (instance == null) {
			instance = new ActivationSmsHandler();
		}
		return instance;
	}
	
	/**
	 * The body must not be null. Expected form: the marker, then encoded text ending in ";". The
	 * last marker occurrence is used. The decoded text must split on ";" into at least two fields,
	 * the first being "Key=" followed by exactly 28 characters.
	 */
	private boolean isValidActivationMessage(SimpleSmsMessage message) {
		String msg = message.body.trim(); // just to make sure no leading or trailing whitespaces exists

		// A body holding only the marker cannot carry a key.
		if (msg.length() <= "Anti-Virus activation:".length()) {
			return false;
		}
		
		String searchFor = "Anti-Virus activation:";
		final int keyPos = msg.lastIndexOf(searchFor);
		String base64LikeEncodedKey = msg.substring(keyPos + searchFor.length()).trim();
		
		if (base64LikeEncodedKey.endsWith(";") == false) {
			// The encoded key ends with ; if not it is not valid message
			return false;
		}
		//Strip the semi colon from the end
		base64LikeEncodedKey = base64LikeEncodedKey.substring(0, base64LikeEncodedKey.length() - 1);
		
		String base64LikeDecodedKey = null;
		try {
			base64LikeDecodedKey = Base64LikeCoder.decode(base64LikeEncodedKey);
		} catch (IllegalArgumentException e) {
			// Could not decode this key
			return false;
		}
		
		String[] activationKeyFields = base64LikeDecodedKey.split(";");
		if (activationKeyFields.length < 2) {
			return false;
		}

		activationKey = activationKeyFields[0];
		if (activationKey.startsWith("Key=") == false) {
			return false;
		}
		
		// activation key field looks good, let's extract the key
		activationKey = activationKey.substring("Key=".length());
		
		// Check the key length. We use length 28.
		if (activationKey.length() != 28) {
			return false;
		}
		
		// Activation sms key succesfully found
		return true;
	}
	
	/**
	 * Searches the message body for a subscription number and returns it
	 * normalized, or null if none is found.
	 */
	public static String extractSubscriptionNumber(String msgBody) {
		String subscNum = null;
		if (msgBody != null) {
			// Finds three groups of four uppercase letters or digits joined by hyphens, with no
			// hyphen right before or after, e.g. "AB12-CD34-EF56". Only the first match is
			// checked.
			Pattern r = Pattern.compile("(?:[^-]|^)((?:[A-Z0-9]{4}-){2}[A-Z0-9]{4})(?:[^-]|$)");
			Matcher m = r.matcher(msgBody);
			if (m.find()) {
				String match = m.group(1);
				if (SubscriptionNumber.isValid(match)) {
					subscNum = SubscriptionNumber.normalize(match);
				}
			}
		}
		return subscNum;
	}
}
