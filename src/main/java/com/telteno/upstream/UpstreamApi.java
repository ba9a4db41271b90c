package com.telteno.upstream;

import android.content.Context;

import java.util.LinkedList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API class for communicating with the upstream events queue. Work is submitted to the executor of the shared
 * implementation.
 */
public class UpstreamApi {
    /**
     * One shared instance for the whole process. Every method here reads or changes its state.
     */
    static final UpstreamImplementation implementation = new UpstreamImplementation();
    private static AndroidStorageApi storageApi = null;

    /**
     * Creates the storage on first use. While the implementation has no context yet (or a null context is given),
     * stores the storage and context and submits initialization and device info collection.
     *
     * @param context application context
     */
    public static void initialize(Context context) {
        // Storage is created only once, from the first context passed in. Later calls reuse it.
        if (storageApi == null) {
            storageApi = new AndroidStorageApi(context);
        }
        AndroidStorageApi api = storageApi;
        // Runs only while no context is stored yet, or when called with null. A later call with a
        // non-null context after a stored one does nothing.
        if (api != null && (implementation.context == null || context == null)) {
            implementation.storage = api;
            // A null argument never replaces a context that is already stored.
            if (implementation.context == null) {
                implementation.context = context;
            }
            if (implementation.context != null) {
                implementation.executor.submit(implementation.new Initializer(implementation));
                implementation.executor.submit(new CollectDeviceInfoCallable(implementation, implementation.context));
            }
        }
    }

    /**
     * Sets the tenant id.
     *
     * @param tenantId tenant id
     */
    public static void setTenantId(String tenantId) { implementation.setUpstreamUrl(tenantId); }

    /**
     * Sets if application handles consent.
     *
     * @param homeUsage flag for data usage consent
     */
    public static void setConsent(boolean homeUsage) {
        // Captured on the caller thread before submitting, so the callable sends the value set by
        // this call.
        implementation.consent = homeUsage;
        implementation.executor.submit(new CollectConsentCallable(implementation, implementation.consent));
    }

    /**
     * Updates application information with non-null field values. See {@link ApplicationInfo} fields for more
     * information.
     *
     * @param info fields set with values to be updated.
     */
    public static void updateApplicationInfo(ApplicationInfo info) {
        // Merges into the shared instance in place. Null fields keep the old value, so no field
        // can be reset to null through this method.
        ApplicationInfo current = implementation.applicationInfo;
        if (info.source != null) {
            current.source = info.source;
        }
        if (info.tenantId != null) {
            current.tenantId = info.tenantId;
        }
        if (info.language != null) {
            current.language = info.language;
        }
        if (info.brandKey != null) {
            current.brandKey = info.brandKey;
        }
        if (info.baseTenantId != null) {
            current.baseTenantId = info.baseTenantId;
        }
        // The callable copies the merged info in its constructor, so later updates do not change
        // this event.
        implementation.executor.submit(new CollectApplicationInfoCallable(implementation, implementation.context,
                implementation.applicationInfo));
    }

    /**
     * Passes an Analytics Data Object to the implementation.
     *
     * @param appData Analytics Data Object (or null to clear)
     */
    public static void sendAppData(AppData appData) {
        // Unwrapped on the caller thread. A null appData passes null to setAppData, which the docs
        // describe as clearing.
        final JSONObject appDataJson = appData != null ? appData.json : null;
        implementation.executor.submit(new Callable<Object>() {
            @Override
            public Object call() {
                implementation.queue.setAppData(appDataJson);
                return null;
            }
        });
    }

    /**
     * Creates an event envelope of the given type without any event data. The returned object must be passed to a
     * send*() call wrapping it as appropriate.
     *
     * @return event envelope; with forceSend it carries a consent object with force_send set.
     */
    static JSONObject createEnvelope(String type, boolean forceSend) {
        // On a JSONException the partial envelope is still returned, and callers send it.
        JSONObject envelope = new JSONObject();

        try {
            envelope.put("type", type);
            if (forceSend) {
                JSONObject consent = new JSONObject();
                consent.put("force_send", true);
                envelope.put("consent", consent);
            }
        } catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }

        return envelope;
    }

    /**
     * Sends a Marketing Data Object event to Upstream.
     *
     * @param marketingData Marketing Data Object
     */
    public static void sendMarketingData(MarketingData marketingData) {
        // force_send is set only on marketing envelopes here. The other senders pass false and get
        // no consent object.
        JSONObject marketingJson = UpstreamApi.createEnvelope("marketing", true);
        try {
            marketingJson.put("marketing", marketingData.json);
        } catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }
        implementation.addCallable(marketingJson);
    }

    /**
     * Creates a User Interaction event and sends it. Does not send it if the data fails to initialize.
     *
     * @param interactionType  type of interaction
     * @param interactedItemId unique identifier of the interacted item (View, Button, List)
     *
     * @see UpstreamApi#createEnvelope(String, boolean) createEnvelope
     */
    public static void sendUserInteraction(String interactionType, String interactedItemId) {
        JSONObject interaction = UpstreamApi.createEnvelope("user_interaction", false);
        JSONObject ui = new JSONObject();
        try {
            ui.put("type", interactionType);
            ui.put("view_id", interactedItemId);
            // put with a null value removes the key, so element_id is never present in the event.
            ui.put("element_id", null);
            interaction.put("user_interaction", ui);
            implementation.addCallable(interaction);
        } catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }
    }

    /**
     * Creates a Metric event with the provided lists of metrics and sends it. Does not send it if the data fails to
     * initialize.
     *
     * @param counters counter metrics
     * @param gauges gauge metrics
     *
     * @see UpstreamApi#createEnvelope(String, boolean) createEnvelope
     */
    public static void sendMetrics(LinkedList<UpstreamMetric.Counter> counters, LinkedList<UpstreamMetric.Gauge> gauges) {
        JSONObject metricEvent = UpstreamApi.createEnvelope("metric", false);
        JSONObject metric_info = new JSONObject();
        JSONArray counterEvents = new JSONArray();
        // Null lists throw NullPointerException before anything is queued.
        for (UpstreamMetric.Counter counter:counters) {
            counterEvents.put(counter.toJson());
        }
        JSONArray gaugeEvents = new JSONArray();
        for (UpstreamMetric.Gauge gauge:gauges) {
            gaugeEvents.put(gauge.toJson());
        }
        try {
            metric_info.put("counter", counterEvents);
            metric_info.put("gauge", gaugeEvents);
            metricEvent.put("metric", metric_info);
            // The counter and gauge arrays are always present, possibly empty.
            implementation.addCallable(metricEvent);
        } catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }
    }
}
