/*
 * Wraps one event's JSON and checks that it carries the fields upstream needs. New events are
 * copied from caller data, stamped with a creation time and a random id, and get defaults merged
 * in where the data lacks them. Restored events are wrapped as they are. isValid decides which
 * queued events go into a batch, and getProductImprovementConsent lets the queue drop events whose
 * consent is withheld.
 */
package com.telteno.upstream;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UpstreamEvent represents a single data package to be sent to upstream component.
 */
class UpstreamEvent {

    final JSONObject json;

    public UpstreamEvent(JSONObject data, JSONObject consent) throws JSONException {
        // Re-parsing the string gives a separate object, so the stamps below do not change the
        // caller's JSON.
        json = new JSONObject(data.toString());

        JSONObject time = new JSONObject();
        time.put("create_timestamp", System.currentTimeMillis());
        json.put("time", time);

        String eventId = UUID.randomUUID().toString();
        json.put("event_id", eventId);

        if (consent != null) {
            JSONObject consentCopy = new JSONObject(consent.toString());
            // With overwrite off, keys already in the event win and nested objects are merged key
            // by key, so only fields the event lacks come from this object.
            Util.mergeInto(consentCopy, json, false);
        }
    }

    public UpstreamEvent(JSONObject data) {
        // Wraps without copying or stamping; used for events read back from storage, which already
        // carry their id and time.
        json = data;
    }


    public final JSONObject stampSendTime(long sendTime) {
        try {
            // If the event has no time object, the stamp is skipped and the JSON is returned
            // without it.
            json.getJSONObject("time").put("send_timestamp", sendTime);
        } catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public final boolean isValid() {
        boolean result = false;

        try {
            // Check for necessary keys in JSON object.

            if (! json.has("event_id"))
                return false;
            if (! json.has("source"))
                return false;
            if (! json.has("format"))
                return false;
            if (! json.has("tenant_id"))
                return false;

            if (! json.has("type"))
                return false;

            if (! json.has("time"))
                return false;
            if (! json.getJSONObject("time").has("create_timestamp"))
                return false;

            if (! json.has("consent"))
                return false;
            JSONObject consent = json.getJSONObject("consent");
            // A missing product_improvement flag is accepted only when force_send is true.
            if (! consent.has("product_improvement"))
                if (! consent.optBoolean("force_send", false))
                    return false;

            if (! json.has("application"))
                return false;
            JSONObject application = json.getJSONObject("application");
            if (! application.has("name"))
                return false;
            if (! application.has("version"))
                return false;
            if (! application.has("package_name"))
                return false;

            if (! json.has("device"))
                return false;
            JSONObject device = json.getJSONObject("device");
            if (! device.has("device_id"))
                return false;
            if (! device.has("manufacturer"))
                return false;
            if (! device.has("model"))
                return false;
            if (! device.has("language"))
                return false;
            if (! device.has("display_resolution"))
                return false;
            if (! device.has("operating_system"))
                return false;
            JSONObject operatingSystem = device.getJSONObject("operating_system");
            if (! operatingSystem.has("kind"))
                return false;
            if (! operatingSystem.has("version"))
                return false;

            result = true;
        }
        catch (JSONException e) {
            // A required key holding a non-object value makes getJSONObject throw, which lands
            // here and returns false.
            LogApi.error();
        }

        return result;
    }

    public final Boolean getProductImprovementConsent() {
        Boolean result = null;

        try {
            if (json.has("consent")) {
                JSONObject consent = json.getJSONObject("consent");
                // force_send true overrides the stored flag; with neither key, or no consent
                // object, the result is null so the caller falls back to its own setting, and a
                // non-boolean flag also yields null.
                if (consent.optBoolean("force_send", false))
                    result = true;
                else if (consent.has("product_improvement"))
                    result = consent.getBoolean("product_improvement");
            }
        }
        catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }

        return result;
    }
}
