/*
 * Recognizes anti-theft commands in incoming SMS, or in text given to handleSmsText, and hands
 * matched user commands to the AntiTheft features. Both entry points wrap the text in a
 * SimpleSmsMessage and call dispatchSms, which first tries a password-checked user command through
 * UserSmsParser and the alias lists, then falls back to AdminSmsParser keywords. A recognized
 * command is reported to TrackingHelper, sets the caller's abort flag and is queued on the
 * dispatcher. The alias arrays are static and filled only by the constructor, so getInstance must
 * run before any message is matched.
 */
package com.telteno.antitheft;

import android.content.Context;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.telteno.common.BooleanRef;
import com.telteno.core.ISmsReceivedHandler;
import com.telteno.core.SimpleSmsMessage;
import com.telteno.core.SmsDispatcher;
import com.telteno.core.feature.Feature;
import com.telteno.core.feature.antitheft.IAntiTheftFeature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Arrays;
import java.util.Locale;

public class AntiTheftSmsHandler implements ISmsReceivedHandler {

	/**
	 * Created on the first getInstance call; later calls ignore their argument.
	 */
	private static AntiTheftSmsHandler instance = null;
	
	/**
	 * Resource-defined words for each user command, compared exactly against the parsed command
	 * word.
	 */
	private static String[] lockAliases = null;
	private static String[] wipeAliases = null;
	private static String[] locateAliases = null;
	private static String[] alarmAliases = null;

	enum CommandId {
		COMMAND_UNKNOWN,
		COMMAND_LOCK,
		COMMAND_WIPE,
		COMMAND_LOCATE,
		COMMAND_ALARM,
	};
	
	public static AntiTheftSmsHandler getInstance(final MobileSecurityApplication application) {
		if(instance == null) {
			instance = new AntiTheftSmsHandler(application);
		}
		return instance;
	}
	
	@Override
	public final boolean handleSmsText(final MobileSecurityApplication parent, final String body) {
		// No sender address, dispatcher or abort flag, so only the command's effects and the
		// return value remain.
		final SimpleSmsMessage message = new SimpleSmsMessage(null, body);
		return dispatchSms(parent, message, null, null);
	}

	@Override
	public final boolean onSmsReceived(final MobileSecurityApplication context,
	                              final SmsMessage msg,
	                              final SmsDispatcher dispatcher,
	                              final BooleanRef abortSmsDelivery) {
		// Sender and displayed body come from the platform message; the third argument is a
		// resource flag passed on as is.
		final SimpleSmsMessage message = new SimpleSmsMessage(msg.getOriginatingAddress(), msg.getDisplayMessageBody(), context.getResources().getBoolean(R.bool.sms_not_really_read));
		return dispatchSms(context, message, dispatcher, abortSmsDelivery);
	}

	
	private static boolean dispatchSms(final Context context,
	                                   final SimpleSmsMessage message,
	                                   final SmsDispatcher dispatcher,
	                                   final BooleanRef abortReferenceSMS) {
		String command;
		
		if(abortReferenceSMS != null) {
			// Cleared first so that every early return leaves delivery of the SMS allowed.
			abortReferenceSMS.value = false;
		}
		
		if(TextUtils.isEmpty(message.body)) {
			return false;
		}
		
		final Feature antiTheftFeature = Feature.ANTI_THEFT;
		// A feature counts when its free or full resource flag is set and isAvailable holds; if
		// ANTI_THEFT fails, FINDER alone lets processing continue.
		final boolean antiTheftAvailable = (context.getResources().getBoolean(antiTheftFeature.freeResId) && antiTheftFeature.isAvailable(context))
				|| (context.getResources().getBoolean(antiTheftFeature.fullResId) && antiTheftFeature.isAvailable(context));
		if(!antiTheftAvailable) {
			final Feature finderFeature = Feature.FINDER;
			final boolean finderAvailable = (context.getResources().getBoolean(finderFeature.freeResId) && finderFeature.isAvailable(context))
					|| (context.getResources().getBoolean(finderFeature.fullResId) && finderFeature.isAvailable(context));
			if(!finderAvailable) {
				return false;
			}
		}
		
		// Surrounding whitespace is dropped before either parser sees the text.
		command = message.body.trim();
		final UserSmsParser usp = new UserSmsParser(command);
		
		// User commands are tried before admin keywords, so text accepted by both is handled as a
		// user command.
		if(handleUserCommand(context, message, usp)) {
			// Matched again only to name the event; since handleUserCommand returned true, the
			// name is never empty.
			final String commandAsString = commandName(matchCommand(usp.command));
			TrackingHelper.getInstance().trackEvent(18, "user_sent_SMS", commandAsString);
			// handleSmsText passes null for both, so text arriving that way is neither aborted
			// nor queued.
			if (abortReferenceSMS != null) {
				abortReferenceSMS.value = true;
			}
			if (dispatcher != null) {
				dispatcher.queuePendingMessage(message);
			}			
			return true;
		}
		
		// A non-null keyword marks an admin command; this path runs nothing itself, it only
		// tracks, aborts and queues the message.
		final String keyword = AdminSmsParser.parseCommand(context, command, 3);
		final boolean isCommand = (keyword != null);
		if(isCommand) {
			final String commandAsString = keywordToCommand(keyword);
			// A null dispatcher means the text came through handleSmsText rather than as an SMS,
			// hence the different event label.
			TrackingHelper.getInstance().trackEvent(18, dispatcher != null ? "admin_sent_SMS" : "admin_IP", commandAsString);
			if (abortReferenceSMS != null) {
				abortReferenceSMS.value = true;
			}

			if (dispatcher != null) {
				dispatcher.queuePendingMessage(message);
			}
		}
		
		return isCommand;
	}
	
	private static String commandName(final CommandId command) {
		switch(command) {
			case COMMAND_ALARM:	return "alarm";
			case COMMAND_LOCATE:return "locate";
			case COMMAND_LOCK:	return "lock";
			case COMMAND_WIPE: 	return "wipe";
		}
		return "";
	}
	
	
	private static String keywordToCommand(final String keyword) {
		String tag = "";			
		// Compared with Locale.US upper-casing so the result does not depend on the device
		// language; OPEN# maps to reset, and any other keyword to an empty tag.
		if(keyword.toUpperCase(Locale.US).equals("LOCA#")) {
			tag = "locate";			
		} else if(keyword.toUpperCase(Locale.US).equals("LOCK#")) {
			tag = "lock";			
		} else if(keyword.toUpperCase(Locale.US).equals("WIPE#")) {
			tag = "wipe";			
		} else if(keyword.toUpperCase(Locale.US).equals("OPEN#")) {
			tag = "reset";			
		} else if(keyword.toUpperCase(Locale.US).equals("ALRM#")) {
			tag = "alarm";			
		}		
		return tag;
	}
	
	@Override
	public final int getPriority() {
		return 5;
	}
	
	private static CommandId matchCommand(final String command) {
		// Exact, case-sensitive lookup in the order lock, wipe, locate, alarm, so a word listed
		// under two commands resolves to the first.
		if (Arrays.asList(lockAliases).contains(command)) {
			return CommandId.COMMAND_LOCK;
		}
		if (Arrays.asList(wipeAliases).contains(command)) {
			return CommandId.COMMAND_WIPE;
		}
		if (Arrays.asList(locateAliases).contains(command)) {
			return CommandId.COMMAND_LOCATE;
		}
		if (Arrays.asList(alarmAliases).contains(command)) {
			return CommandId.COMMAND_ALARM;
		}
		return CommandId.COMMAND_UNKNOWN;
	}
	
	private static boolean handleUserCommand(final Context context, final SimpleSmsMessage message, final UserSmsParser usp) {
		
		// Nothing runs unless ANTI_THEFT is active and the parsed password is valid; FINDER
		// availability alone is not enough here.
		if (!Feature.ANTI_THEFT.isActive(context) || !usp.passwordValid) {
			return false;
		}
		
		IAntiTheftFeature antiTheft = AntiTheft.getInstance();
		
		switch (matchCommand(usp.command)) {
			case COMMAND_ALARM:
				// Each feature gets the sender address, null for text from handleSmsText; alarm
				// also gets the argument text and, like lock and wipe, the password.
				antiTheft.getSoundAlarmFeature().startAlarmWithText(message.address, null, usp.argument, usp.password);
				break;
			case COMMAND_LOCATE:
				antiTheft.getLocateFeature().locate(message.address, null);
				break;
			case COMMAND_LOCK:
				antiTheft.getLockFeature().lock(message.address, null, usp.password);
				break;
			case COMMAND_WIPE:
				antiTheft.getWipeFeature().wipe(message.address, null, usp.password);
				break;
			case COMMAND_UNKNOWN:
			default:
				return false;
		}
		
		return true;
	}
	
	private AntiTheftSmsHandler(MobileSecurityApplication context) {
		super();
		
		// Fills the static fields that matchCommand reads.
		lockAliases  = context.getResources().getStringArray(R.array.com_telteno_pma_SMS_PARSER_ALIASES_lock);
		wipeAliases  = context.getResources().getStringArray(R.array.com_telteno_pma_SMS_PARSER_ALIASES_wipe);
		locateAliases  = context.getResources().getStringArray(R.array.com_telteno_pma_SMS_PARSER_ALIASES_loca);
		alarmAliases  = context.getResources().getStringArray(R.array.com_telteno_pma_SMS_PARSER_ALIASES_alrm);
	}
}
