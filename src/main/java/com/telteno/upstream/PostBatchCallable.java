/*
 * Posts queued events to the server over HTTP as an executor task that reports one outcome per
 * run. call() checks permission with the BatchProvider and fetches the pending events. sendBatches
 * splits them into JSON arrays of ten, and postPayload sends each array over a connection built by
 * openConnection. Events are removed from the provider only after their batch is delivered or
 * judged unsendable. A retryable failure ends the run and leaves the rest queued.
 */
package com.telteno.upstream;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;

class PostBatchCallable implements Callable<Object> {
    private final UpstreamQueue queue;
    private final URL url;
    private final String userAgent;
    private final SSLSocketFactory sslSocketFactory;

    public PostBatchCallable(UpstreamQueue queue, URL url, String version, SSLSocketFactory sslSocketFactory) {
        this.queue = queue;
        this.url = url;

        String vendor = System.getProperty("java.vm.name");
        String vendorVersion = System.getProperty("java.vm.version");
        String os = System.getProperty("os.name");
        String osVersion = "Android " + Build.VERSION.RELEASE;
        // Assembled once per task from JVM system properties and the Android release, then sent
        // with every POST this task makes.
        this.userAgent = vendor + "/" + vendorVersion + " (" + os + "; " + osVersion + ") "
                + "DataPipeline/" + version + " (Android Client SDK)";

        this.sslSocketFactory = sslSocketFactory;
    }

    @Override
    public Object call() {
        // NO_EVENTS remains only when sending is allowed and the queue is empty; a refusal counts
        // as ERROR.
        BatchProvider.Result result = BatchProvider.Result.NO_EVENTS;
        if (!queue.isAllowed()) {
            result = BatchProvider.Result.ERROR;
        } else {
            LinkedList<UpstreamEvent> eventsToSend = queue.getEvents();
            if (!eventsToSend.isEmpty()) {
                result = sendBatches(eventsToSend) ? BatchProvider.Result.SUCCESS : BatchProvider.Result.ERROR;
            }
        }

        queue.reportResult(result);
        return null;
    }

    private synchronized boolean sendBatches(LinkedList<UpstreamEvent> eventsToSend) {
        final int BATCH_SIZE = 10;

        JSONArray jsonBatch = new JSONArray();
        LinkedList<UpstreamEvent> batch = new LinkedList<>();
        // All events in one batch share a send timestamp. It is refreshed after each posted batch,
        // so later batches carry later times.
        long sentTimeMs = System.currentTimeMillis();
        boolean allSent = true;

        for (UpstreamEvent event : eventsToSend) {
            jsonBatch.put(event.stampSendTime(sentTimeMs));
            batch.add(event);

            // Example: 23 events post two arrays of ten here and the last three after the loop. A
            // retryable failure on the second array breaks out, leaving events 11 to 23 queued.
            if (jsonBatch.length() >= BATCH_SIZE) {
                String postData = jsonBatch.toString();
                jsonBatch.length();

                allSent = postPayload(postData);
                if (!allSent) {
                    break;
                }

                // Removal happens only after postPayload reports the batch done, so a failed batch
                // stays in the queue.
                queue.removeSent(batch);
                jsonBatch = new JSONArray();
                batch.clear();
                sentTimeMs = System.currentTimeMillis();
            }
        }

        // Posts the remainder of fewer than ten events, unless an earlier batch failed or nothing
        // is left.
        if (allSent && jsonBatch.length() > 0) {
            String postData = jsonBatch.toString();
            jsonBatch.length();

            allSent = postPayload(postData);
            if (allSent) {
                queue.removeSent(batch);
            }
        }

        return allSent;
    }

    /**
     * Returns true when the events are done with (sent or dropped), false when they should be retried later.
     */
    private boolean postPayload(String postData) {
        LogApi.debug();
        // A null connection counts as a retryable failure.
        HttpURLConnection connection = openConnection(postData);
        boolean lastAttempt = true;

        if (connection != null) {
            try {
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(postData);
                writer.flush();
                writer.close();
                int responseCode;
                // Codes below 300 count as delivered. Redirects are not followed, so a 3xx reply
                // goes to the error branch and drops the events.
                if ((responseCode = connection.getResponseCode()) < 300) {
                    LogApi.debug();
                } else {
                    boolean willRetry = false;
                    // Only 408, 500, 503 and 504 are retried. Every other error code leaves
                    // lastAttempt true, so the batch is removed as done.
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                            willRetry = true;
                            lastAttempt = false;
                    }

                    StringBuilder builder = new StringBuilder();
                    InputStream errStream = connection.getErrorStream();
                    if (errStream != null) {
                        BufferedReader errReader =
                                new BufferedReader(new InputStreamReader(errStream, "UTF-8"));
                        String errLine;
                        while ((errLine = errReader.readLine()) != null) {
                            builder.append(errLine);
                        }
                        errReader.close();
                    }

                    new StringBuilder("Upstream error: (").append(responseCode).append(")").append(builder.toString())
                            .append(willRetry ? " [retrying later]" : " [dropping events]");
                    LogApi.error();
                }
            } catch (ProtocolException e) {
                new StringBuilder("Upstream error: ").append(e.toString()).append(" [dropping events]");
                LogApi.error();
                lastAttempt = true;
            } catch (IOException e) {
                new StringBuilder("Upstream error: ").append(e.toString()).append(" [retrying later]");
                LogApi.error();
                lastAttempt = false;
            } finally {
                connection.disconnect();
            }
        } else {
            lastAttempt = false;
        }

        return lastAttempt;
    }

    private HttpURLConnection openConnection(String postData) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("charset", "utf-8");
            // Content-Length counts bytes in the platform default charset, the same one the
            // OutputStreamWriter encodes with, so the two agree for non-ASCII text.
            connection.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // A custom socket factory applies only to HTTPS URLs. With plain HTTP or a null
            // factory, the platform default stays.
            if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
        } catch (IOException e) {
            new StringBuilder("Upstream connection error: ").append(e.toString());
            LogApi.error();
        }

        return connection;
    }

    /**
     * isAllowed gates each run, getEvents supplies the events to post, removeSent receives each
     * finished batch, and reportResult gets the single outcome of the run.
     */
    public interface BatchProvider {
        boolean isAllowed();
        LinkedList<UpstreamEvent> getEvents();
        void removeSent(LinkedList<UpstreamEvent> eventsSent);
        void reportResult(Result result);
        enum Result {
            SUCCESS,
            ERROR,
            NO_EVENTS
        }
    }
}
