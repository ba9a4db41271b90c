/*
 * Builds a User-Agent string from the fixed SDK name, version and edition, the host package name
 * and version, and the Android release, for example Ultralight-SDK/1.1.214600 (Standard)
 * com.example.app/2.0_beta Android/14.
 */
package com.telteno.ufo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;

public class UseragentUtil {
    public static String buildUserAgent(Context context) {
        String packagename = context.getPackageName();
        String packageversion = "na";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packagename, 0);
            // Spaces become underscores so the version stays one token, so 2.0 beta turns into
            // 2.0_beta; a failed lookup leaves na.
            packageversion = new String(packageInfo.versionName.getBytes("ISO-8859-1")).replace(" ", "_");
        } catch (PackageManager.NameNotFoundException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return String.format("%s/%s (%s) %s/%s Android/%s", new Object[]{"Ultralight-SDK", "1.1.214600", "Standard", packagename, packageversion, Build.VERSION.RELEASE});
    }
}
