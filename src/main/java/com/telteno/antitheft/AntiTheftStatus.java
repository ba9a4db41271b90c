/*
 * Packs the anti-theft state into a sum of flags and returns it as a decimal string. With FINDER
 * available and active, locate adds 2, alarm 1 and lock 16; without FINDER available, an active
 * ANTI_THEFT adds 3 and an active device admin 16. Location adds 4, a sufficient lock password 8,
 * a stored FSMS password 32 and an alert number 64. For example, locate and lock passing, location
 * on and a number set give 2+16+4+64 = 86.
 */
package com.telteno.antitheft;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.core.feature.Feature;
import com.telteno.ms.settings.FSMSPasswordUtility;

import java.util.EnumSet;

public class AntiTheftStatus {
	
	public static String getStatusCode(final Context context) {
		int statusCode = 0;
		final AntiTheft antiTheft = AntiTheft.getInstance();
		final boolean antiTheftActive = Feature.ANTI_THEFT.isActive(context);
		final String sms_number = antiTheft.getSettings().getSmsAlertNumber();
		final boolean adminActive = DeviceAdministrator.getInstance().isAdminActiveAndValid();
		final LocateFeature locateFeature = new LocateFeature(antiTheft.application);
		final boolean locationEnabled = locateFeature.isLocationEnabled();
		final Feature finderFeature = Feature.FINDER;
		boolean newAntiTheftOn = (context.getResources().getBoolean(finderFeature.freeResId) && finderFeature.isAvailable(context))
				|| (context.getResources().getBoolean(finderFeature.fullResId) && finderFeature.isAvailable(context));
				
		if (newAntiTheftOn) {
			if (Feature.FINDER.isActive(context)) {
				EnumSet<AntiTheftSettings.AntiTheftCommand> enabledCommands = antiTheft.getSettings().getEnabledCommands();
				// The && short-circuit means runCommand is called only for commands enabled in
				// settings.
				if (enabledCommands.contains(AntiTheftSettings.AntiTheftCommand.COMMAND_LOCATE) && antiTheft.runCommand(AntiTheftSettings.AntiTheftCommand.COMMAND_LOCATE)) {
					statusCode+=2;
				}
				if (enabledCommands.contains(AntiTheftSettings.AntiTheftCommand.COMMAND_ALARM) && antiTheft.runCommand(AntiTheftSettings.AntiTheftCommand.COMMAND_ALARM)) {
					statusCode++;
				}
				if (enabledCommands.contains(AntiTheftSettings.AntiTheftCommand.COMMAND_LOCK) && antiTheft.runCommand(AntiTheftSettings.AntiTheftCommand.COMMAND_LOCK)) {
					statusCode+=16;
				}
			}
		} else {
			if (antiTheftActive) {
				statusCode += 3;
			}
			if (adminActive) {
				statusCode += 16;
			}
		}
		
		if (locationEnabled) {
			statusCode += 4;
		}

		if(antiTheft.getLockFeature2().isPasswordSufficient()) {
			statusCode += 8;
		}
		
		if (FSMSPasswordUtility.hasPassword()) {
			statusCode += 32;
		}
		
		if (!TextUtils.isEmpty(sms_number)) {
			statusCode += 64;
		}
		
		return Integer.toString(statusCode);
	}
}
