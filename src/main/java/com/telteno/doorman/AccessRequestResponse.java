package com.telteno.doorman;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Doorman reply. All lookups go through the "allowed_apis" object.
 */
public class AccessRequestResponse
{
    private final JSONObject json;
    
    private AccessRequestResponse(final JSONObject json) {
        this.json = json;
    }
    
    /**
     * Throws JSONException when the text is not a valid JSON object.
     */
    public static AccessRequestResponse parse(final String s) throws JSONException {
        return new AccessRequestResponse(new JSONObject(s));
    }
    
    /**
     * Reads allowed_apis.s.s2.service_url. If any level is missing, it returns null instead of
     * throwing.
     */
    public final String getServiceUrl(final String s, final String s2) {
        try {
            final JSONObject jsonObject = this.json.getJSONObject("allowed_apis").getJSONObject(s).getJSONObject(s2);
            return jsonObject.getString("service_url");
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Copies allowed_apis.s.s2.s3 into a String map. A missing level gives an empty map, never
     * null.
     */
    public final HashMap getServiceParams(final String s, final String s2, final String s3) {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        try {
            final JSONObject jsonObject = this.json.getJSONObject("allowed_apis").getJSONObject(s).getJSONObject(s2).getJSONObject(s3);
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String s4 = keys.next();
                hashMap.put(s4, jsonObject.getString(s4));
            }
        }
        catch (JSONException ex) {}
        return hashMap;
    }
}
