/*
 * Holds pending events, persists them to storage and schedules batch uploads with backoff. enqueue
 * and updateSettings filter events by consent and merge the current settings into them, then check
 * whether a send can start. scheduleSend starts at most one PostBatchCallable at a time on its own
 * scheduler, passing this queue as its BatchProvider. reportResult clears the in-flight flag and,
 * except for NO_EVENTS, schedules the next send. Most methods synchronize on the queue, since the
 * executor thread, the scheduler thread and connectivity callbacks all reach it.
 */
package com.telteno.upstream;

import android.net.NetworkInfo;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UpstreamQueue implements PostBatchCallable.BatchProvider {
    private final StorageApi storage;
    private final String version;
    private final UpstreamBroadcastReceiver receiver;

    private final LinkedList<UpstreamEvent> events = new LinkedList<UpstreamEvent>();
    private JSONObject marketingInfo = null;

    private JSONObject appData = null;

    private URL url = null;
    private SSLSocketFactory socketFactory = null;

    /**
     * Defaults merged into each new event without overwriting; replaced whole by updateSettings.
     */
    private JSONObject settings = new JSONObject();

    /**
     * Delay before the next scheduled send: 0 after success, otherwise derived from failureCount
     * in reportResult.
     */
    private long retryDelaySeconds = 0;
    private int failureCount = 0;
    private int batchSize = 1;
    /**
     * True from scheduling a task until reportResult, so only one send is pending or running at a
     * time.
     */
    private boolean inFlight = false;

    private ScheduledFuture<Object> pendingTask;

    private static final TimeUnit DELAY_UNIT = TimeUnit.SECONDS;

    /**
     * Starts true, so events are kept until settings say otherwise.
     */
    private boolean productImprovementConsent = true;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public UpstreamQueue(StorageApi storage, String upstreamVersion, UpstreamBroadcastReceiver receiver) {
        this.storage = storage;
        this.version = upstreamVersion;
        this.receiver = receiver;

        final UpstreamQueue self = this; // Need final variable for anonymous class below.
        UpstreamBroadcastReceiver.NetworkStatusObserver observer = new UpstreamBroadcastReceiver.NetworkStatusObserver() {

            @Override
            public final void onConnectionChanged(boolean isConnected, String connectionType,
                                                  String carrierName) {
                if (isConnected) {
                    // Connection up.
                    if ((self.pendingTask != null) && (!self.pendingTask.isDone() && self.pendingTask.getDelay(DELAY_UNIT) > 10)) {
                        // Upstream was waiting for the next retry attempt. Cancel this one and try to
                        // connect immediately.
                        LogApi.debug();
                        self.pendingTask.cancel(false);
                        // Reporting success clears inFlight and the delay and schedules a send at
                        // once, so the scheduleSend below finds a send in flight and does nothing.
                        self.reportResult(Result.SUCCESS);
                    }

                    self.scheduleSend(true);
                }
            }
        };

        // Registered here, so this observer runs before any added to the receiver later.
        receiver.observers.add(observer);

        loadState();
    }


    public final void enqueue(JSONObject data) {
        synchronized (this) {
            try {
                boolean isForceSend = false;
                if (data.has("consent")) {
                    JSONObject consent = data.getJSONObject("consent");
                    isForceSend = consent.optBoolean("force_send", false);
                }

                // force_send on the event itself bypasses the global consent flag.
                if (isForceSend == false && productImprovementConsent == false) {
                    // No consent: drop the event.
                    return;
                }

                // Marketing data is stored and attached to each later event that lacks it, also
                // after a restart through loadState.
                if (data.has("marketing")) {
                    marketingInfo = data.getJSONObject("marketing");
                    storage.putString("persistentMarketingInfo", marketingInfo.toString());
                } else if (marketingInfo != null) {
                    data.put("marketing", marketingInfo);
                }

                if (appData != null) {
                    data.put("app_data", appData);
                }

                // Settings fill in fields the data lacks while data keys win; the event is saved
                // before the send check so it is still in storage after a restart.
                UpstreamEvent event = new UpstreamEvent(data, settings);
                LogApi.debug();
                events.add(event);
                saveEvents();
                sendIfReady();
            }
            catch (JSONException e) {
                LogApi.error();
                LogApi.error();
            }
        }
    }

    public final synchronized void updateSettings(JSONObject newSettings) {
        settings = newSettings;

        if (newSettings.has("consent")) {
            // Update product improvement consent.
            try {
                JSONObject jsonConsent = newSettings.getJSONObject("consent");
                // A consent object without product_improvement resets the flag to true.
                productImprovementConsent = jsonConsent.optBoolean("product_improvement", true);
            } catch (JSONException e) {
                LogApi.error();
                LogApi.error();
            }
        }

        for (Iterator<UpstreamEvent> it = events.iterator(); it.hasNext(); ) {
            UpstreamEvent event = it.next();

            Boolean prodImpConsent = event.getProductImprovementConsent();
            // An event's own consent (force_send counts as true) takes priority, and only events
            // without one fall back to the global flag. Example: with global false, an event with
            // force_send true stays and one with no consent is dropped.
            if ((prodImpConsent != null && prodImpConsent == false) ||
                    (prodImpConsent == null && productImprovementConsent == false)) {
                it.remove();
            }

            try {
                // Merged without overwrite, so only settings keys an event lacks are added to it.
                Util.mergeInto(newSettings, event.json, false);
            } catch (JSONException e) {
                LogApi.error();
                LogApi.error();
            }
        }

        saveEvents();
        sendIfReady();
    }

    public final synchronized void setAppData(JSONObject appData) {
        this.appData = appData;
    }

    public final synchronized void setEndpoint(URL newUrl, SSLSocketFactory newSocketFactory) {
        url = newUrl;
        socketFactory = newSocketFactory;
        scheduleSend(true);
    }

    private synchronized void restoreEvents(String encoded, LinkedList<UpstreamEvent> list) {
        list.clear();

        try {
            // A parse error keeps the events read before the bad element and drops the rest.
            JSONArray jsonArray = new JSONArray(encoded);
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                UpstreamEvent event = new UpstreamEvent(json);
                list.add(event);
            }
        } catch (JSONException e) {
            LogApi.error();
        }
    }

    private synchronized String serializeEvents(LinkedList<UpstreamEvent> list) {
        JSONArray uploadErrorArray = new JSONArray();

        for (UpstreamEvent event : list) {
            uploadErrorArray.put(event.json);
        }

        return uploadErrorArray.toString();
    }

    private synchronized void loadState() {
        // The default "[]" restores an empty list when nothing was saved.
        String encoded = storage.getString("pendingEvents", "[]");
        restoreEvents(encoded, events);

        try {
            String marketingInfoStr = storage.getString("persistentMarketingInfo", "");
            if (!marketingInfoStr.isEmpty()) {
                marketingInfo = new JSONObject(marketingInfoStr);
            }
        }
        catch (JSONException e) {
            LogApi.error();
        }
    }

    private synchronized void saveEvents() {
        String encoded = serializeEvents(events);
        storage.putString("pendingEvents", encoded);
    }

    private synchronized void sendIfReady() {
        scheduleSend(false);
    }

    public final synchronized void scheduleSend(boolean force) {
        // A forced send ignores batchSize; nothing happens without an endpoint, with a send in
        // flight, or with no events.
        if (url == null || inFlight || events.isEmpty() || !force && events.size() < batchSize) {
            return;
        }

        inFlight = true;

        PostBatchCallable task = new PostBatchCallable(this, url, version, socketFactory);
        LogApi.debug();
        // The task runs after retryDelaySeconds on the scheduler's single thread.
        pendingTask = scheduler.schedule(task, retryDelaySeconds, DELAY_UNIT);
    }

    ///////////////////////////////////////////////////////////////////////////
    // BatchProvider implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final synchronized LinkedList<UpstreamEvent> getEvents() {
        // Invalid events are left out of the batch but stay in the queue and in storage.
        LinkedList<UpstreamEvent> result = new LinkedList<UpstreamEvent>();

        for (UpstreamEvent event : events) {
            if (event.isValid())
                result.add(event);
        }

        return result;
    }

    @Override
    public final boolean isAllowed() {
        boolean result = false;

        // Not synchronized; reads the live network state rather than the receiver's last
        // broadcast.
        NetworkInfo info = receiver.connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            result = true;
        }

        return result;
    }

    @Override
    public final synchronized void removeSent(LinkedList<UpstreamEvent> eventsToRemove) {
        LogApi.debug();

        // Succeeded in sending, remove from collection.
        events.removeAll(eventsToRemove);

        saveEvents();
        failureCount = 0;
    }

    @Override
    public final synchronized void reportResult(Result result) {
        inFlight = false;

        // inFlight is already cleared, so the next enqueue or connection change can start a send.
        if (result == Result.NO_EVENTS) {
            // Processing nothing, stop until we're poked.
            return;
        } else if (result == Result.SUCCESS) {
            failureCount = 0;
            retryDelaySeconds = 0;
        } else {
            failureCount += 1;

            // Quadratic backoff at a maximum of one hour.
            retryDelaySeconds = (long) Math.min(Math.pow(failureCount, 2.0) * 10, 3600.0);
        }

        scheduleSend(true);
    }
}
