package com.telteno.upstream;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API for use by the host application, encapsulates public API functionality of UpstreamApi.
 * @see UpstreamApi
 */
@SuppressWarnings("unused")
public class Upstream {
    static {
        // Forces UpstreamApi class initialization, which creates the shared implementation
        // instance.
        new UpstreamApi();
    }

    /**
     * Initializes the API.
     *
     * @see UpstreamApi#initialize(android.content.Context)
     */
    synchronized static public void initialize(MobileSecurityApplication application) {
        // Synchronized on the Upstream class, so initialization does not interleave with the other
        // synchronized setters.
        initializeInternal(application);
    }

    synchronized private static void initializeInternal(MobileSecurityApplication application) { UpstreamApi.initialize(application); }

    /**
     * Set tenant id
     *
     * @param tenantId representing application/application
     */
    synchronized static public void setTenantId(String tenantId) {
        UpstreamApi.setTenantId(tenantId);
    }

    /**
     * Sets if application handles consent.
     *
     * @param homeUsage is boolean flag for data usage consent
     */
    synchronized static public void setConsent(boolean homeUsage) {
        UpstreamApi.setConsent(homeUsage);
    }

    /**
     * Updates application information. All fields set as null won't change existing corresponding field value.
     *
     * @see UpstreamApi#updateApplicationInfo(com.telteno.upstream.ApplicationInfo) updateApplicationInfo
     */
    synchronized static public void updateApplicationInfo(ApplicationInfo appInfo) {
        UpstreamApi.updateApplicationInfo(appInfo);
    }

    /**
     * Passes an Analytics Data Object to the implementation.
     *
     * @param appData Analytics Data Object (or null to clear)
     *
     * @see UpstreamApi#sendAppData(com.telteno.upstream.AppData) sendAppData
     */
    synchronized static public void sendAppData(AppData appData) {
        UpstreamApi.sendAppData(appData);
    }

    /**
     * Sends an Application Launch event.
     *
     * @see UpstreamApi#createEnvelope(String, boolean) createEnvelope
     */
    static public void sendLaunch() {
        // Unlike the setters above, the send methods are not synchronized on Upstream and go
        // straight to the shared implementation.
        JSONObject launchJson = UpstreamApi.createEnvelope("launch", false);
        UpstreamApi.implementation.addCallable(launchJson);
    }

    /**
     * Sends a Marketing Data Object event to Upstream.
     *
     * @param marketingData Marketing Data Object
     *
     * @see UpstreamApi#sendMarketingData(com.telteno.upstream.MarketingData) sendMarketingData
     */
    public static void sendMarketingData(MarketingData marketingData) {
        // Marketing events are the only ones here created with force_send consent.
        UpstreamApi.sendMarketingData(marketingData);
    }

    /**
     * Sends a View event for the view item which was viewed.
     *
     * @param viewId unique identifier of the view item (Activity, Fragment)
     *
     * @see UpstreamApi#sendUserInteraction(String, String) sendUserInteraction
     */
    static public void sendView(String viewId) {
        UpstreamApi.sendUserInteraction("view", viewId);
    }

    /**
     * Sends an Application Action event. Can be used to create your own interactions between different application
     * features.
     *
     * @param actionId unique identifier for the action that happened in the application
     * @param context containing specific contextual details of the action that happened
     *
     * @see UpstreamApi#createEnvelope(String, boolean) createEnvelope
     */
    static public void sendApplicationAction(String actionId, JSONObject context) {
        try {
            // A JSONException aborts the send, and nothing is queued for this action. A null
            // context leaves that key out.
            JSONObject applicationActionJson = UpstreamApi.createEnvelope("application_action", false);
            JSONObject action = new JSONObject();
            action.put("action_id", actionId);
            action.put("context", context);
            applicationActionJson.put("application_action", action);
            UpstreamApi.implementation.addCallable(applicationActionJson);
        } catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }
    }

    /**
     * Sends a Metrics event with provided lists of Metrics.
     *
     * @param counters counter metrics
     * @param gauges gauge metrics
     *
     * @see UpstreamApi#sendMetrics(java.util.LinkedList, java.util.LinkedList) sendMetrics
     */
    static public void sendMetrics(LinkedList<UpstreamMetric.Counter> counters, LinkedList<UpstreamMetric.Gauge> gauges) {
        // Both lists must be non-null because they are iterated directly.
        UpstreamApi.sendMetrics(counters, gauges);
    }

}
