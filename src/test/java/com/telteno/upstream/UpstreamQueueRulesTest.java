package com.telteno.upstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telteno.servers.TelemetryServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class UpstreamQueueRulesTest {

    private TelemetryServer server;
    private AndroidStorageApi storage;
    private UpstreamQueue queue;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = new TelemetryServer(0);
        storage = new AndroidStorageApi(context);
        queue = new UpstreamQueue(storage, "3.0.2", new UpstreamBroadcastReceiver(context));
        queue.updateSettings(settings(true));
        queue.setEndpoint(new URL(server.url() + "upstream/v2"), null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The complements every event needs before it may be sent (UpstreamEvent.isValid). */
    private static JSONObject settings(Boolean consent) throws Exception {
        return new JSONObject("{source:'s',format:'base-v2-client',tenant_id:'t',"
                + (consent == null ? "" : "consent:{product_improvement:" + consent + "},")
                + "application:{name:'n',version:'1',package_name:'p'},"
                + "device:{device_id:'d',manufacturer:'m',model:'m',language:'en',"
                + "display_resolution:{width:1,height:1},operating_system:{kind:'android',version:'35'}}}");
    }

    private static JSONObject event(String type) throws Exception {
        return new JSONObject().put("type", type);
    }

    private int pending() throws Exception {
        return new JSONArray(storage.getString("pendingEvents", "[]")).length();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void acceptedBatchLeavesTheQueue() throws Exception {
        queue.enqueue(event("launch"));
        waitFor(() -> server.bodies.size() == 1);
        JSONObject sent = new JSONArray(server.bodies.get(0)).getJSONObject(0);
        assertEquals("launch", sent.getString("type"));
        assertEquals("d", sent.getJSONObject("device").getString("device_id"));
        assertTrue(sent.getJSONObject("time").has("send_timestamp"));
        waitFor(() -> pending() == 0);
    }

    @Test
    public void retryableAnswersAndUnreachableServerKeepTheBatch() throws Exception {
        server.status = 503;
        queue.enqueue(event("launch"));
        waitFor(() -> server.posts.get() == 1);
        Thread.sleep(300);
        assertEquals(1, pending());

        server.stop();
        queue.enqueue(event("metric"));
        Thread.sleep(500);
        assertEquals(2, pending());
    }

    @Test
    public void otherErrorAnswersDropTheBatch() throws Exception {
        server.status = 400;
        queue.enqueue(event("launch"));
        waitFor(() -> server.posts.get() == 1);
        waitFor(() -> pending() == 0);
        assertEquals(0, server.bodies.size());

        // a redirect (not followed, no error body) is dropped too, and the queue goes on sending
        server.status = 302;
        queue.enqueue(event("launch"));
        waitFor(() -> server.posts.get() == 2);
        waitFor(() -> pending() == 0);
        server.status = 204;
        queue.enqueue(event("metric"));
        waitFor(() -> server.bodies.size() == 1);
    }

    @Test
    public void withoutConsentOnlyForcedEventsAreKept() throws Exception {
        // an event queued before any consent decision waits unsent; a refusal purges it
        queue.updateSettings(settings(null));
        queue.enqueue(event("launch"));
        assertEquals(1, pending());
        queue.updateSettings(settings(false));
        assertEquals(0, pending());
        // new plain events are refused, forced ones (marketing) are kept
        server.status = 503;
        queue.enqueue(event("launch"));
        assertEquals(0, pending());
        queue.enqueue(event("marketing").put("consent", new JSONObject().put("force_send", true)));
        assertEquals(1, pending());
    }
}
