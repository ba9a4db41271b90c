package com.telteno.upstream;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UpstreamMetric defines diagnostic metric classes accepted by Upstream API.
 *
 * These classes define a set of attributes that can be directly
 * serialized as JSON objects to be included in a single metric instance.
 */
public class UpstreamMetric {

    /**
     * A gauge is an instantaneous measurement of a value like temperature or humidity.
     *
     * A gauge contains a value snapshot with a range of zero or more attributes.
     */
    public final static class Gauge {

        // Mandatory attributes
        public Gauge(String sensorName, HashMap gaugeValue) {
            // The timestamp is taken at construction, in milliseconds since the epoch.
            this(sensorName, gaugeValue, System.currentTimeMillis());
        }

        private Gauge(String name, HashMap gaugeValue, long timestamp) {
            this.name = name;
            // The map entries become the "value" object and are copied at construction.
            this.value = new JSONObject(gaugeValue);
            this.timestamp = timestamp;
        }

        // User set attributes
        final private String name;
        final private JSONObject value;
        final private long   timestamp;

        /**
         * Writes "name", "value" and "timestamp". A null name is omitted, because put with null
         * removes the key.
         */
        public final JSONObject toJson() {
            JSONObject result = new JSONObject();

            try {
                result.put("name", name);
                result.put("value", value);
                result.put("timestamp", timestamp);
            } catch (JSONException e) {
                LogApi.error();
                LogApi.error();
            }

            return result;
        }

    }

    public static final class Counter {

        private String name;
        private double value;
        private long periodStart;
        private long periodEnd;

        /**
         * Writes the period bounds as "period_start" and "period_end", alongside "name" and
         * "value".
         */
        public final JSONObject toJson() {
            JSONObject result = new JSONObject();

            try {
                result.put("name", name);
                result.put("value", value);
                result.put("period_start", periodStart);
                result.put("period_end", periodEnd);
            } catch (JSONException e) {
                LogApi.error();
                LogApi.error();
            }

            return result;
        }


    }
}
