/*
 * Sends one HTTP or HTTPS POST with a caller-given body and headers, reads the body of a 200 reply
 * into a public buffer, and maps the outcome to a small integer status code. The constructor,
 * reached through the factory, fixes the target, timeout, content type, headers, user agent and
 * pinned certificate. executePost then does the whole exchange, filling the public per-call
 * results (response code, byte counts, elapsed time, timeout flag) and the per-cause error
 * counters. The live connection is opened and released under this object's monitor. The public
 * cancelled flag turns socket and null-pointer failures into the cancelled status.
 */
package com.telteno.ufo.http;

import android.os.Build;
import android.text.TextUtils;

import com.telteno.ufo.telemetry.DataCountingInputStream;
import com.telteno.ufo.telemetry.DataCountingOutputStream;
import com.telteno.ufo.util.CustomSslFactoryUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * An HTTP POST query.
 * 
 * Once the query succeeds, the response is publicly readable.
 * 
 */
public class HttpPostQuery {
    /**
     * Target of every post; its protocol alone decides whether the custom socket factory and
     * strict hostname check are installed.
     */
    private final URL url;
    /**
     * Counts socket failures seen while not cancelled; like the public counters below it
     * accumulates across posts and executePost never resets it.
     */
    private long socketErrorCount;
    /**
     * Assigned and cleared only while holding this object's lock, and null again once a post has
     * finished.
     */
    public HttpURLConnection connection;
    /**
	 * Connection timeout in milliseconds
	 */
    private final int timeoutMillis;
    /**
	 * The response code from the server.
	 */
    public int responseCode;
    /**
	 * The SSL server's certificate against which the SSL server identity is verified.
	 */
    private final X509Certificate certificate;
    /**
	 * Whether the query has been cancelled, causing the SocketExceptions that
	 * are normally raised to be suppressed.
	 */
    public boolean cancelled;
    /**
     * Per-call results, reset at the start of executePost; bytesReceived is set only after a 200
     * reply has been fully read.
     */
    public long bytesReceived;
    public long bytesSent;
    public long elapsedMillis;
    public boolean timedOut;
    /**
     * Error counters are incremented once per failure of their kind and, unlike the per-call
     * results, survive from one post to the next.
     */
    public long socketTimeoutCount;
    public long eofErrorCount;
    public long keyManagementErrors;
    public long keyStoreErrors;
    public long noSuchAlgorithmErrors;
    /**
	 * The response payload.
	 */
    public final StringBuilder response;
    /**
	 * Assigned content type.
	 */
    private String contentType;
    private final String userAgent;
    /**
     * Keys and values must be Strings, because each is cast when copied onto the connection; a map
     * given to the constructor replaces this empty one as the same object.
     */
    private HashMap headers = new HashMap(); 

    /**
	 * The URL that we either do, or intend to post to.
	 * 
	 * The fields involving the exact HTTP request are filled only after the
	 * post is executed.
	 */
    protected HttpPostQuery(URL url, int timeoutMillis, String contentType, HashMap additionalHeaders, final String userAgent, final X509Certificate certificate) {
        this.timeoutMillis = timeoutMillis;
        this.url = url;
        this.response = new StringBuilder();
        this.contentType = contentType;
        this.userAgent = userAgent;
        this.certificate = certificate;
        if (additionalHeaders != null) {
            this.headers = additionalHeaders;
        }
        // -1 means no code has been read yet; executePost does not reset it, so it keeps the last
        // call's code until a new reply arrives.
        this.responseCode = -1;
    }

    /**
	 * Do the actual post.
	 * 
	 * Returns 0 on success, 100 on failure, 102 on HTTP 401 or 412,
	 * 103 when cancelled and 104 on connection errors.
	 */
    public final int executePost(final String data, int attemptNumber) throws IOException {
        // 100 stays the result for a non-200 reply other than 401 or 412, and for the SSL setup
        // errors caught below.
        int statusCode = 100;
        BufferedReader responseReader = null;
        OutputStreamWriter dataWriter = null;
        // Clearing the flag means a cancel from before this call does not carry over; the check
        // after opening catches a cancel set while the connection was being created.
        this.cancelled = false;
        DataCountingInputStream dis = null;
        final long start = System.currentTimeMillis();
        this.bytesReceived = 0;
        this.elapsedMillis = 0;
        this.bytesSent = 0;
        this.timedOut = false;
        try {
            synchronized (this) {
                connection = (HttpURLConnection) url.openConnection();
            }
            // The return value 103 is fixed here, and finally still runs to disconnect.
            if (this.cancelled) {
                statusCode = 103;
                return statusCode;
            }
            // getSocketFactory can throw the key management, key store and algorithm exceptions
            // that are counted in the catches below.
            if (("https").equals(url.getProtocol())) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(CustomSslFactoryUtil.getSocketFactory(certificate));
                ((HttpsURLConnection) connection).setHostnameVerifier(new StrictHostnameVerifier());
            }
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (this.contentType != null) {
                connection.setRequestProperty("Content-Type", this.contentType);
            }
            if (!TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (headers != null) {
                final Set keys = headers.keySet();
                for (Iterator i = keys.iterator(); i.hasNext();) {
                    final String key = (String) i.next();
                    connection.setRequestProperty(key, (String) headers.get(key));
                }
            }
            // The body is written in the default charset, so its byte length is what counts
            connection.setFixedLengthStreamingMode(data.getBytes().length);
            // The counting stream sees every byte passed to the socket, and the writer is closed
            // before byteCount is read so no buffered characters are missed.
            DataCountingOutputStream dos = new DataCountingOutputStream(connection.getOutputStream());
            dataWriter = new OutputStreamWriter(dos);
            dataWriter.write(data);
            dataWriter.flush();
            dataWriter.close();
            // Nulling the writer keeps finally from closing it a second time.
            dataWriter = null;
            this.bytesSent = dos.byteCount;
            // If the first read of the status throws, it is asked once more, and an exception from
            // that second call leaves the method after finally runs.
            try {
                this.responseCode = connection.getResponseCode();
            } catch (IOException e) {
                this.responseCode = connection.getResponseCode();
            }
            if (this.responseCode == 200) {
                // The buffer is cleared only for a 200 reply, so after any other reply it still
                // holds the previous successful body.
                this.response.setLength(0);
                dis = new DataCountingInputStream(connection.getInputStream());
                responseReader = new BufferedReader(new InputStreamReader(dis));
                String line;
                // readLine drops line terminators, so a body "a\nb" is stored as "ab".
                do {
                    line = responseReader.readLine();
                    if (line != null) {
                        this.response.append(line);
                    }
                } while (line != null);
                this.bytesReceived = dis.byteCount;
                // Clamped at zero in case the wall clock steps backwards during the call.
                this.elapsedMillis = Math.max(0, System.currentTimeMillis() - start);
                // If cancelled becomes true before finally, this 0 is replaced by 103 there.
                statusCode = 0;
            } else {
                // For example, 401 gives 102, while 500 or 302 keeps 100.
                if (this.responseCode == 401 || this.responseCode == 412) {
                    statusCode = 102;
                }
                this.elapsedMillis = Math.max(0, System.currentTimeMillis() - start);
                // A received non-OK response is reported even if cancelled meanwhile
                return statusCode;
            }
        } catch (NullPointerException e) {
            // A null pointer exception counts as cancellation only if the flag is already set;
            // otherwise it is rethrown.
            if (!this.cancelled) {
                throw e;
            }
            statusCode = 103;
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of SocketException, so this catch must stay
            // ahead of the next one or timeouts would be counted as plain socket errors.
            this.timedOut = true;
            statusCode = 104;
            this.socketTimeoutCount++;
        } catch (SocketException e) {
            if (!this.cancelled) {
                statusCode = 104;
                this.socketErrorCount++;
            } else {
                statusCode = 103;
            }
        } catch (EOFException eofe) {
            this.eofErrorCount++;
            // Only on API levels above 13, a call made with attemptNumber 0 drops its connection
            // and retries once with 1. An EOF during the retry is rethrown, and the nested call
            // resets the per-call fields and the cancelled flag.
            if (Build.VERSION.SDK_INT > 13 && attemptNumber <= 0) {
                synchronized (this) {
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }
                }
                statusCode = executePost(data, attemptNumber + 1);
            } else {
                throw eofe;
            }
        } catch (KeyManagementException e) {
            statusCode = 100;
            this.keyManagementErrors++;
        } catch (KeyStoreException e) {
            statusCode = 100;
            this.keyStoreErrors++;
        } catch (NoSuchAlgorithmException e) {
            statusCode = 100;
            this.noSuchAlgorithmErrors++;
        } finally {
            // Each close sits in its own try so that one failing close cannot skip the others or
            // the disconnect.
            try {
                if (dataWriter != null) {
                    dataWriter.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (responseReader != null) {
                    responseReader.close();
                }
            } catch (IOException ioe) {
            }
            synchronized (this) {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
            // This overrides only a status that reaches the final return, success included; a
            // return already executed inside try keeps its value.
            if (this.cancelled) {
                statusCode = 103;
            }
        }
        return statusCode;
    }
}
