/*
 * Copies the guardian executable for the device ABI from assets into the app data directory and
 * loads the JNI libraries.
 */
package com.telteno.common;

import android.os.Build;

import java.io.File;
import java.io.IOException;

public class NativeLibrary
{
	public static void installGuardian(AssetsHandler assetsHandler, FileNameProvider fileNameProvider) throws IOException
	{
		// The "x86" test also matches "x86_64". Every other ABI gets the armeabi folder.
		if (Build.CPU_ABI.contains("x86")) {
			assetsHandler.copyAssetFolder("guardian/x86/", fileNameProvider.getApplicationInfo().dataDir + File.separator + "guardian");
		} else {
			assetsHandler.copyAssetFolder("guardian/armeabi/", fileNameProvider.getApplicationInfo().dataDir + File.separator + "guardian");
		}

		// A null result from chmod 770 is treated as failure and raised as IOException.
		if (ProcessUtil.runCommand("chmod", "770", fileNameProvider.getGuardianDataDir())== null) {
			throw new IOException ("Cant change guardian file permission");
		}
	}

	public static void loadLibraries()
	{
		System.loadLibrary("fsclm");
		System.loadLibrary("fsms_jni");
	}
}
