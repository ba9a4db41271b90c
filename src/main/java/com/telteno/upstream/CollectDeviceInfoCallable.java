/*
 * Gathers a device description from Build constants, the default display, the locale, the time
 * zone and Settings.Secure. It hands that description, together with an "sdk" block, to
 * complementEvent as one fragment. The advertising identifier is read by reflection, and only when
 * the app's manifest meta-data names the Play services version, so nothing here needs that library
 * at compile time. The raw ANDROID_ID is added only when no advertising identifier was added.
 * device_id is derived from the ANDROID_ID through Util.sha256 on every run that reaches that
 * step.
 */
package com.telteno.upstream;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

class CollectDeviceInfoCallable implements Callable<Object> {
    private final UpstreamImplementation implementation;
    private final Context context;

    public CollectDeviceInfoCallable(UpstreamImplementation implementation, Context context) {
        this.implementation = implementation;
        this.context = context;
    }

    @Override
    public Object call() {
        try {
            JSONObject jsonData = new JSONObject();

            // Read first because it feeds both device_id and the fallback android_id field.
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            JSONObject deviceInfo = new JSONObject();

            JSONObject os = new JSONObject();
            os.put("kind", "android");
            os.put("version", Build.VERSION.RELEASE);
            os.put("name", "Android " + Build.VERSION.RELEASE);
            deviceInfo.put("operating_system", os);

            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("model", Build.MODEL);

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display windowManagerDisplay = windowManager.getDefaultDisplay();

            int width, height;
            JSONObject displayResolution = new JSONObject();
            // Display.getSize only exists from API level 13. Older releases use getWidth and
            // getHeight, and both paths give the pixel size of the default display.
            if (Build.VERSION.SDK_INT >= 13) {
                Point p = new Point();
                windowManagerDisplay.getSize(p);
                width = p.x;
                height = p.y;
            } else {
                width = windowManagerDisplay.getWidth();
                height = windowManagerDisplay.getHeight();
            }

            displayResolution.put("width", width);
            displayResolution.put("height", height);
            deviceInfo.put("display_resolution", displayResolution);

            String deviceId = Util.sha256(android_id, ".1]~Hda%+G,E");
            deviceInfo.put("device_id", deviceId);

            deviceInfo.put("language", Locale.getDefault().getLanguage());
            deviceInfo.put("timezone", TimeZone.getDefault().getID());
            // rooted is a constant false; no root check runs here.
            deviceInfo.put("rooted", false);

            JSONObject info = new JSONObject();
            info.put("device", Build.DEVICE);
            info.put("display", Build.DISPLAY);
            info.put("cpu_abi", Build.CPU_ABI);
            info.put("cpu_abi2", Build.CPU_ABI2);
            info.put("fingerprint", Build.FINGERPRINT);
            info.put("hardware", Build.HARDWARE);
            info.put("board", Build.BOARD);
            info.put("bootloader", Build.BOOTLOADER);
            info.put("brand", Build.BRAND);
            info.put("id", Build.ID);
            info.put("product", Build.PRODUCT);
            info.put("tags", Build.TAGS);
            info.put("type", Build.TYPE);
            info.put("codename", Build.VERSION.CODENAME);
            info.put("incremental", Build.VERSION.INCREMENTAL);
            info.put("sdk", Build.VERSION.SDK_INT);
            deviceInfo.put("info", info);

            putAdvertisingId(deviceInfo);
            // has() shows whether putAdvertisingId managed to add the id. Missing Play services or
            // any reflection failure leaves the key absent, and the raw ANDROID_ID is sent
            // instead.
            if (!deviceInfo.has("advertisement_id")) {
                deviceInfo.put("android_id", android_id);
            }

            jsonData.put("device", deviceInfo);

            context.getResources();
            JSONObject sdk_info = new JSONObject();
            sdk_info.put("version", "3.0.2");
            sdk_info.put("date", "2015-09-18T11:08:51+0300");
            jsonData.put("sdk", sdk_info);

            implementation.complementEvent(jsonData);
        } catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }
        return null;
    }

    /**
     * Returns true only when the app's own meta-data contains the key
     * com.google.android.gms.version. A missing bundle, a missing key or an unresolvable own
     * package gives false.
     */
    private boolean hasPlayServices() {
        try {
            PackageManager pm = context.getPackageManager();
            android.content.pm.ApplicationInfo appInfo =
                    pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.containsKey("com.google.android.gms.version")) {
                return true;
            }
            LogApi.error();
        } catch (PackageManager.NameNotFoundException e) {
            LogApi.error();
        }
        return false;
    }

    private void putAdvertisingId(JSONObject json) throws JSONException {
        if (!hasPlayServices()) {
            return;
        }
        try {
            // A missing class or method is caught below and leaves json unchanged.
            Class<?> clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingInfo = clazz.getMethod("getAdvertisingIdInfo", Context.class);
            try {
                // getAdvertisingIdInfo is static, so invoke gets a null target. The methods of the
                // returned object are then looked up on its runtime class.
                Object /* AdvertisingIdClient.Info */ idInfo = getAdvertisingInfo.invoke(null, context);
                clazz = idInfo.getClass();
                Object id = clazz.getMethod("getId").invoke(idInfo);
                json.put("advertisement_id", id);
                Object limitAdTrackingEnabled = clazz.getMethod("isLimitAdTrackingEnabled").invoke(idInfo);
                json.put("limit_ad_tracking", limitAdTrackingEnabled);
            } catch (InvocationTargetException e) {
                LogApi.error();
            } catch (IllegalAccessException e) {
                LogApi.error();
            }
        } catch (ClassNotFoundException e) {
            LogApi.error();
        } catch (NoSuchMethodException e) {
            LogApi.error();
        }
    }
}
