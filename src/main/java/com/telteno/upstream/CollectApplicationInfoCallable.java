/*
 * Builds an application-info fragment and hands it to UpstreamImplementation.complementEvent when
 * run as an executor task. The constructor takes a copy of the given ApplicationInfo, so later
 * changes to the caller's object do not change what this task sends. call() puts the tenant, brand
 * and source fields at the top level. It nests the package name, label, version and language under
 * "application", reading the first three from PackageManager.
 */
package com.telteno.upstream;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

class CollectApplicationInfoCallable implements Callable<Object> {
    private final UpstreamImplementation implementation;
    private final Context context;
    private final ApplicationInfo info;

    public CollectApplicationInfoCallable(UpstreamImplementation implementation, Context context, ApplicationInfo info) {
        this.implementation = implementation;
        this.context = context;
        this.info = new ApplicationInfo(info);
    }

    @Override
    public Object call() {
        final String source = info.source;
        final String tenantId = info.tenantId;
        final String language = info.language;
        final String brandKey = info.brandKey;
        final String baseTenantId = info.baseTenantId;

        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("source", source);
            jsonData.put("format", "base-v2-client");
            jsonData.put("tenant_id", tenantId);
            jsonData.put("base_tenant_id", baseTenantId);
            jsonData.put("brand_key", brandKey);
            jsonData.put("application", buildAppJson(context, language));

            implementation.complementEvent(jsonData);
        } catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }
        return null;
    }

    private static JSONObject buildAppJson(Context context, String language) throws JSONException {
        JSONObject appJson = new JSONObject();
        // With a null context the package lookups are skipped, and the application object carries
        // only language.
        if (context != null) {
            String packageName = context.getPackageName();
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                appJson.put("name", context.getPackageManager().getApplicationLabel(info.applicationInfo));
                appJson.put("version", info.versionName);
                appJson.put("package_name", packageName);
            } catch (PackageManager.NameNotFoundException e) {
                LogApi.error();
                LogApi.error();
            }
        }
        appJson.put("language", language);
        return appJson;
    }
}
