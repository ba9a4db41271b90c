package com.telteno.upstream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains version and application specific data to be send to Upstream.
 */
@SuppressWarnings("unused")
public final class AppData {
    final JSONObject json = new JSONObject();

    /**
     * Constructs an AppData object.
     *
     * @param version a string identifying a version scheme used for data context by application
     * @param data a json object of application specific key/values
     */
    public AppData(String version, JSONObject data) {
        // A null version or data leaves that key out, since JSONObject.put with a null value
        // removes the key.
        try {
            json.put("version", version);
            json.put("data", data);
        } catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }
    }
}
