/*
 * Carries out a remote reset. start detaches AntiTheft from the lock feature, opens
 * AntitheftResetActivity in a new task, stops the alarm, switches the anti-theft and parental
 * control features off, and posts resetWhat to the command's handler. handleMessage answers that
 * message by sending the reply, and canFinish always returns false.
 */
package com.telteno.ms.antitheft;

import android.content.Intent;
import android.os.Message;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntitheftResetActivity;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;

import java.util.Calendar;

final class ResetCommand extends ATCommand {
	
	private final int resetWhat = 400;
	
	public ResetCommand(ATCommandRequest request) {
		super(request);
	}

	@Override
	final void start() {
		AntiTheft antiTheft = AntiTheft.getInstance();
		antiTheft.getLockFeature2().removeListener(antiTheft);
		Intent internelResetIntent = new Intent(antiTheft.application, AntitheftResetActivity.class);
		// The activity is started from an application context rather than an activity, which
		// Android allows only with the new-task flag.
		internelResetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		antiTheft.application.startActivity(internelResetIntent);
		antiTheft.getSoundAlarmFeature().stopAlarm();
		RuntimeEngine.getInstance().postFeatureChange(Feature.ANTI_THEFT.ordinal(), false);
		RuntimeEngine.getInstance().postFeatureChange(Feature.PARENTAL_CONTROL.ordinal(), false);
		handler.sendEmptyMessage(resetWhat);
	}
	@Override
	public final boolean handleMessage(Message msg) {
		if (msg.what == resetWhat) {
			// reset is successfully completed
			request.sendResponse(null, Calendar.getInstance().getTimeInMillis(), this);
			return true;
		}
		return super.handleMessage(msg);
	}

	@Override
	protected final boolean canFinish(boolean success) {
		boolean canFinish = false;
		return canFinish;
	}
	
}
