/*
 * Builds small JSON objects that describe the platform, this SDK and the host app. Each group of
 * puts is wrapped, so a JSONException leaves the object partly filled instead of failing the call.
 */
package com.telteno.ufo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpstreamJsonUtil {
    public static JSONObject platformInfo() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", "Android");
            obj.put("version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
        }
        return obj;
    }

    public static JSONObject sdkInfo() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", "Ultralight-SDK");
            obj.put("version", "1.1.214600");
        } catch (JSONException e) {
        }
        return obj;
    }

    /**
     * The package name always comes from the context, while the version and the label stay na when
     * the package lookup fails.
     */
    public static JSONObject appInfo(Context context) {
        JSONObject obj = new JSONObject();
        String packagename = context.getPackageName();
        String packageversion = "na";
        String name = "na";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packagename, 0);
            // The version name's Latin-1 bytes are decoded again with the platform default charset
            // before the value is stored.
            packageversion = new String(packageInfo.versionName.getBytes("ISO-8859-1"));
            if (packageInfo.applicationInfo != null) {
                name = packageInfo.applicationInfo.loadLabel(pm).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (UnsupportedEncodingException e) {
        }
        try {
            obj.put("package", packagename);
            obj.put("version", packageversion);
            obj.put("name", name);
        } catch (JSONException e) {
        }
        return obj;
    }
}
