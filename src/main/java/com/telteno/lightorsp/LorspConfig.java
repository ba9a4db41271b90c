/*
 * Builds the HTTP user-agent string from the library name and version, the host app's package name
 * and version name, and the Android release.
 */
package com.telteno.lightorsp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telteno.spapi.SpApiService;

import java.io.UnsupportedEncodingException;

public class LorspConfig {
	private static final String ua_name = "light-orsp";
	private static final String ua_version = "1.1.212202";
	
	/*
	 * Builds the user agent string from the library version, the app package name
	 * and its version name.
	 */
	public static String buildUserAgent(SpApiService spapiservice) {
		String appPackageName = spapiservice.getPackageName();
		String appVersion = "na";
		try {
			PackageInfo pi = spapiservice.getPackageManager().getPackageInfo(appPackageName, 0);
			// Turns the version name's ISO-8859-1 bytes back into a String with the default
			// charset and replaces spaces, e.g. "2.0 beta" becomes "2.0_beta"; if the lookup
			// fails, the version stays "na".
			appVersion = new String(pi.versionName.getBytes(("ISO-8859-1"))).replace(" ", "_");
		} catch (PackageManager.NameNotFoundException | UnsupportedEncodingException ue) {
		}
		return String.format(
				"%s/%s (%s) %s/%s Android/%s",
				ua_name,
				ua_version,
				"Standard",
				appPackageName,
				appVersion,
				Build.VERSION.RELEASE);
	}
}
