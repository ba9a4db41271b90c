/*
 * Sends one HTTP or HTTPS POST with a text body and records the outcome in public fields:
 * responseCode and, on a 200, responseBody. postWithRetry opens a connection and applies timeouts
 * and headers; for HTTPS it also sets a socket factory from CustomSslFactoryUtil and strict
 * hostname checking. It then writes the body and reads the status and the response body. It
 * returns a small status code: 1 for a 200 with the body read, 4 for 401 or 412, 5 for socket
 * failures, and 3 for other non-200 codes and SSL setup errors. The connection field is
 * disconnected and nulled in finally, and every access to it holds the instance lock.
 */
package com.telteno.http;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class HttpPostQuery {
    private final X509Certificate certificate;
    /**
     * A caller's map replaces this default by reference, so later changes to that map affect
     * headers sent on the next post.
     */
    private Map<String, String> extraHeaders = new HashMap();
    private HttpURLConnection connection;
    public int responseCode;
    private final URL url;
    public final StringBuilder responseBody;
    private String contentType;
    private final int connectTimeout = 10000;
    private final String userAgent;
    private boolean timedOut;
    private long totalElapsedMs;
    private long requestElapsedMs;
    private long lastElapsedMs;
    private boolean cancelled;

    public HttpPostQuery(URL url, String contentType, HashMap extraHeaders, String userAgent, X509Certificate certificate) {
        this.url = url;
        this.responseBody = new StringBuilder();
        this.contentType = contentType;
        this.userAgent = userAgent;
        this.certificate = certificate;
        if(extraHeaders != null) {
            this.extraHeaders = extraHeaders;
        }

        // -1 means no status has been received yet; it stays -1 if the first request fails before
        // getResponseCode.
        this.responseCode = -1;
    }

    public final int postWithRetry(String content, int postCount) {
        try {
            this.cancelled = false;
            OutputStreamWriter out = null;
            InputStream in = null;
            BufferedReader reader = null;
            // Default result 3 is returned for a non-200 code other than 401 and 412.
            int responseReceived = 3;

            int result;
            try {
                this.totalElapsedMs = 0L;
                this.requestElapsedMs = 0L;
                this.lastElapsedMs = 0L;
                this.timedOut = false;
                // Start time for requestElapsedMs, which is set only once a status or full body
                // arrives; on an exception it stays 0.
                long connEx = System.currentTimeMillis();
                synchronized(this) {
                    this.connection = (HttpURLConnection)this.url.openConnection();
                }

                // The scheme check ensures the cast matches the connection type; the certificate
                // selects the cached socket factory, and a null certificate uses the shared one
                // without a certificate.
                if("https".equals(this.url.getProtocol())) {
                    ((HttpsURLConnection)this.connection).setSSLSocketFactory(CustomSslFactoryUtil.getSocketFactory(this.certificate));
                    ((HttpsURLConnection)this.connection).setHostnameVerifier(new StrictHostnameVerifier());
                }

                this.connection.setConnectTimeout(this.connectTimeout);
                // Connect and read waits are each capped at 10 seconds; exceeding either raises
                // SocketTimeoutException, which returns 5 with timedOut set.
                this.connection.setReadTimeout(10000);
                this.connection.setRequestMethod("POST");
                this.connection.setDoOutput(true);
                if(this.contentType != null) {
                    this.connection.setRequestProperty("Content-Type", this.contentType);
                }

                if(!TextUtils.isEmpty(this.userAgent)) {
                    this.connection.setRequestProperty("User-Agent", this.userAgent);
                }

                // Extra headers are applied after Content-Type and User-Agent, so an entry with
                // the same name replaces those values.
                if(this.extraHeaders != null) {
                    Iterator iterator = this.extraHeaders.keySet().iterator();

                    while(iterator.hasNext()) {
                        String headerName = (String)iterator.next();
                        this.connection.setRequestProperty(headerName, this.extraHeaders.get(headerName));
                    }
                }

                // length in bytes as written by the writer below
                this.connection.setFixedLengthStreamingMode(content.getBytes().length);

                // Both the declared length and this writer use the platform default charset, so in
                // UTF-8 a character like "é" counts as 2 bytes in each and the lengths agree.
                OutputStream outputStream = this.connection.getOutputStream();
                out = new OutputStreamWriter(outputStream);
                out.write(content);
                out.flush();
                // Closing the writer finishes the fixed-length body before getResponseCode; out is
                // then nulled so finally does not close it again.
                out.close();
                out = null;
                this.responseCode = this.connection.getResponseCode();
                if(this.responseCode != 200) {
                    if(this.responseCode == 401 || this.responseCode == 412) {
                        responseReceived = 4;
                    }

                    // Math.max keeps the elapsed time at 0 if the wall clock moved backwards
                    // during the request.
                    this.requestElapsedMs = Math.max(0L, System.currentTimeMillis() - connEx);
                    return responseReceived;
                }

                // Cleared right before reading, so a reused instance does not append to an earlier
                // body.
                this.responseBody.setLength(0);
                in = this.connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));

                String line;
                // Line breaks are dropped. The loop reads until end of stream.
                while((line = reader.readLine()) != null) {
                    this.responseBody.append(line);
                }

                this.requestElapsedMs = Math.max(0L, System.currentTimeMillis() - connEx);
                return 1;
            } catch (NullPointerException e) {
                // A NullPointerException, for example from null content, is rethrown as is rather
                // than mapped to a status code.
                throw e;
            } catch (SocketTimeoutException e) {
                this.timedOut = true;
                result = 5;
                return result;
            } catch (SocketException e) {
                result = 5;
                return result;
            } catch (EOFException e) {
                // Above API level 13 a first attempt gets one retry on a fresh connection:
                // postWithRetry(content, 0) hits EOF and calls postWithRetry(content, 1), and an
                // EOF there is thrown to the caller.
                if(Build.VERSION.SDK_INT <= 13 || postCount > 0) {
                    throw e;
                }

                // The failed connection is dropped first because the retry opens its own; this
                // call's finally then finds the field null.
                synchronized(this) {
                    if(this.connection != null) {
                        this.connection.disconnect();
                        this.connection = null;
                    }
                }

                result = this.postWithRetry(content, postCount + 1);
                return result;
            } catch (KeyManagementException e) {
                // Socket factory creation failures map to 3, the same code as an unexpected
                // status.
                result = 3;
                return result;
            } catch (KeyStoreException e) {
                result = 3;
                return result;
            } catch (NoSuchAlgorithmException e) {
                result = 3;
                return result;
            } finally {
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        ;
                    }
                }

                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        ;
                    }
                }

                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        ;
                    }
                }

                synchronized(this) {
                    if(this.connection != null) {
                        this.connection.disconnect();
                        this.connection = null;
                    }
                }

            }
        } catch (Throwable thrown) {
            // Any other exception, including checked IOExceptions from openConnection or
            // getResponseCode and a rethrown EOFException, reaches the caller unchecked even
            // though the method declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
