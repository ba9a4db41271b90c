/*
 * Builds the JSON for a marketing event from an origin and a raw referrer string;
 * UpstreamApi.sendMarketingData nests it under "marketing".
 */
package com.telteno.upstream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains application and marketing data to be send to Upstream.
 */
@SuppressWarnings("unused")
public final class MarketingData {
    final JSONObject json = new JSONObject();

    public MarketingData(String origin, String rawReferrerString) {
        String source = null;
        String campaign = null;
        String medium = null;
        // A null referrer becomes an empty string, so referrer_url is always written. source,
        // campaign and medium stay null and are therefore omitted.
        String referrerUrl = rawReferrerString == null ? "" : rawReferrerString;

        if (referrerUrl == null) {
            source = "";
            campaign = "";
            medium = "";
        }

        try {
            json.put("origin", origin);
            if (source != null) {
                json.put("source", source);
            }
            if (campaign != null) {
                json.put("campaign", campaign);
            }
            if (medium != null) {
                json.put("medium", medium);
            }
            if (referrerUrl != null) {
                json.put("referrer_url", referrerUrl);
            }
        } catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }
    }
}
