/*
 * Declares one hook that receives a JSON fragment and may throw JSONException.
 */
package com.telteno.upstream;

import org.json.JSONException;
import org.json.JSONObject;

interface ComplementEventTemplate {
    void complementEvent(JSONObject event) throws JSONException;
}
