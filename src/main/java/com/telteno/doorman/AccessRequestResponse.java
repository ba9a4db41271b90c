/*
 * Wraps a parsed access-request response and reads per-API data from its allowed_apis object.
 * parse builds the instance from raw text and throws on malformed JSON. The two getters walk
 * allowed_apis, then the API name, then the version, and report a missing level as null or as an
 * empty map instead of throwing.
 */
package com.telteno.doorman;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessRequestResponse
{
    private final JSONObject json;
    
    /**
     * Private, so parse is the only way to build an instance.
     */
    private AccessRequestResponse(final JSONObject json) {
        this.json = json;
    }
    
    public static AccessRequestResponse parse(final String text) throws JSONException {
        return new AccessRequestResponse(new JSONObject(text));
    }
    
    /**
     * Reads allowed_apis.apiName.version.service_url. If any level is missing, it returns null
     * instead of throwing.
     */
    public final String getServiceUrl(final String apiName, final String version) {
        try {
            final JSONObject jsonObject = this.json.getJSONObject("allowed_apis").getJSONObject(apiName).getJSONObject(version);
            return jsonObject.getString("service_url");
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Copies allowed_apis.apiName.version.section into a String map. A missing level gives an empty
     * map, never null.
     */
    public final HashMap getServiceParams(final String apiName, final String version, final String section) {
        final HashMap<String, String> params = new HashMap<String, String>();
        try {
            final JSONObject jsonObject = this.json.getJSONObject("allowed_apis").getJSONObject(apiName).getJSONObject(version).getJSONObject(section);
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                // Each value is read with getString, so the map holds strings only. Iteration
                // stops at the first failure, and the entries copied before it are kept.
                params.put(key, jsonObject.getString(key));
            }
        }
        catch (JSONException ex) {}
        return params;
    }
}
