/*
 * Owns the single-thread executor that orders all work on the upstream queue, plus the running
 * merge of data that complements events. Initializer, run first on that executor, creates the
 * connectivity receiver and the queue; later tasks such as enqueuing, endpoint changes and network
 * complements run after it in submission order. complementEvent merges new fields into mergedData
 * and, when the merge reports a change, hands the queue a copy as its settings.
 */
package com.telteno.upstream;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class UpstreamImplementation contains the implementation of Upstream API.
 */
class UpstreamImplementation implements ComplementEventTemplate {

    Context context = null;
    UpstreamQueue queue = null;

    AndroidStorageApi storage = null;

    final ApplicationInfo applicationInfo = new ApplicationInfo();
    private final UserInfo userInfo = new UserInfo();

    private UpstreamBroadcastReceiver receiver = null;

    boolean enabled = false;

    /**
     * Product improvement consent last given through UpstreamApi.setConsent.
     */
    boolean consent = false;

    private boolean initialized = false;

    private final JSONObject mergedData = new JSONObject();

    final ExecutorService executor = Executors.newSingleThreadExecutor();

    class Initializer implements Callable<Object> {
        final UpstreamImplementation implementation;

        public Initializer(UpstreamImplementation implementation) {
            this.implementation = implementation;
        }

        @Override
        public Object call() {
            // The receiver must exist before the queue, because the queue's constructor registers
            // its own observer on it; that observer is therefore called before the one added
            // below.
            implementation.receiver = new UpstreamBroadcastReceiver(context);

            implementation.queue = new UpstreamQueue(storage, "3.0.2", implementation.receiver);
            receiver.observers.add(new UpstreamBroadcastReceiver.NetworkStatusObserver() {

                @Override
                public final void onConnectionChanged(boolean isConnected, String connectionType,
                                                      String carrierName) {
                    try {
                        final JSONObject event = new JSONObject();
                        JSONObject jsonNetwork = new JSONObject();

                        jsonNetwork.put("carrier", carrierName);
                        jsonNetwork.put("connection", connectionType);

                        event.put("network", jsonNetwork);

                        // The merge is handed to the executor instead of running in the broadcast
                        // callback, so it runs on the executor thread in order with other tasks.
                        executor.submit(new Callable<Object>() {
                            @Override
                            public Object call() throws JSONException {
                                implementation.complementEvent(event);
                                return null;
                            }
                        });
                    } catch (JSONException e) {
                        LogApi.error();
                        LogApi.error();
                    }
                }
            });

            return null;
        }
    }

    public UpstreamImplementation() {
    }

    /**
     * Queues one event on the executor, after the tasks submitted before it.
     */
    final void addCallable(JSONObject event) {
        executor.submit(new EnqueueCallable(this, event));
    }


    public final boolean setUpstreamUrl(String url){

        // Returns false for a null or malformed base; true only means the endpoint change was
        // queued, not yet applied.
        if (url == null)
            return false;

        final URL endpointUrl;
        try {
            // The path is joined with exactly one slash: a base of x/ or x both give
            // x/upstream/v2.
            if (url.endsWith("/")) {
                endpointUrl = new URL(url + "upstream/v2");
            } else {
                endpointUrl = new URL(url + "/upstream/v2");
            }
        }
        catch (MalformedURLException e) {
            LogApi.error();
            LogApi.error();
            return false;
        }

        executor.submit(new Callable<Object>() {
            private SSLSocketFactory sslSocketFactory = null;
            @Override
            public Object call() {
                queue.setEndpoint(endpointUrl, sslSocketFactory);
                return null;
            }
        });

        return true;
    }

    @Override
    public final void complementEvent(final JSONObject complement) throws JSONException {
        // Merge complement to the default data set, and if there were changes, send updated event to upstream.
        if (Util.mergeInto(complement, mergedData, true)) {
            if (queue != null)
                queue.updateSettings(new JSONObject(mergedData.toString()));
        }
    }


}
