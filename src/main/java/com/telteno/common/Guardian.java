/*
 * Starts and stops an external guardian executable through one shared instance. startGuardian
 * builds a command from the guardian path, the package name and, when available, the user serial
 * number. It launches that command and reads the child's id by reflection, so it can kill every
 * other process named guardian. The running flag is set once the launch succeeds, and stopGuardian
 * acts only while that flag is set.
 */
package com.telteno.common;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Guardian {

	private volatile boolean running = false;
	private static Guardian instance = null;

	private Guardian() {
	}

	/**
	 * Static synchronized, so two threads can't create two instances.
	 */
	public static synchronized Guardian getInstance() {
		if(instance != null) {
			return instance;
		}
		instance = new Guardian();
		return instance;
	}

	public final synchronized void startGuardian(Context context) {
		// On Android TV nothing is launched and running stays false.
		if (DeviceInformation.isAndroidTv(context)) {
			return;
		}
		Process process = null;
		StringBuilder command = new StringBuilder();
		FileNameProvider fileNameProvider = new FileNameProvider(context);
		command.append(".");
		command.append(fileNameProvider.getGuardianDataDir());
		command.append(" ");
		command.append(context.getPackageName());

		try{
			// If any reflective step fails, the serial argument is simply left out and the launch
			// still goes ahead.
			Object userManager = context.getSystemService(Context.USER_SERVICE);
			if(userManager != null) {
				Method userManagerCmd = android.os.Process.class.getMethod("myUserHandle");
				Object myUserHandle = userManagerCmd.invoke(null);
				Method getSerialNumberForUserCmd = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
				Object result = getSerialNumberForUserCmd.invoke(userManager, myUserHandle);
				command.append(" ");
				command.append(result.toString());
			}
		} catch (Exception ex) {
		}

		try {
			process = Runtime.getRuntime().exec(command.toString());
		} catch (final IOException exception) {
			// A failed exec leaves running unchanged.
			return;
		}

		running = true;

		try {
			// The process id field is named either "id" or "pid" depending on the platform
			try {
				// Every other guardian process is killed, so only the one just started remains.
				Field identificatorField = process.getClass().getDeclaredField("id");
				identificatorField.setAccessible(true);
				ProcessUtil.killProcessesByNameExcept("guardian", identificatorField.getInt(process));
			} catch (final NoSuchFieldException noSuchFieldException) {
				Field identificatorField = process.getClass().getDeclaredField("pid");
				identificatorField.setAccessible(true);
				ProcessUtil.killProcessesByNameExcept("guardian", identificatorField.getInt(process));
			}
		} catch (Throwable exception) {
			// The error is only logged, and running stays true even though the kill step failed.
			exception.printStackTrace();
		}
	}

	public final synchronized void stopGuardian() {
		if (running) {
			ProcessUtil.killProcessesByName("guardian");
			running = false;
		}
	}

	public final synchronized boolean isRunning() {
		return running;
	}
}
