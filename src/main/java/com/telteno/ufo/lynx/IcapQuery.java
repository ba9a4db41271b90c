/*
 * Runs one ICAP exchange per call over a freshly opened socket: query sends OPTIONS and may read
 * an opt-body, while queryFile sends RESPMOD with a file as a chunked body, optionally after a
 * preview round. Both follow the same order: resetState, connect, wrap the socket streams in
 * counting streams, add default headers, sendRequest, then read headers or stream the file, and
 * finally disconnect and close the streams while recording byte counts. Each step returns a
 * QueryResult, and a later step runs only while the result is still OK, so the first failure is
 * the one returned. Headers, status and counters live in instance fields shared by every step, so
 * overlapping calls on one instance would mix them. Another thread may set cancelled and call
 * disconnect, which makes a pending read fail so the call returns CANCELLED.
 */
package com.telteno.ufo.lynx;

import android.text.TextUtils;

import com.telteno.ufo.telemetry.DataCountingInputStream;
import com.telteno.ufo.telemetry.DataCountingOutputStream;
import com.telteno.ufo.util.CustomSslFactoryUtil;
import com.telteno.ufo.util.ssl.TlsUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.MalformedChunkCodingException;

/**
 * Client for the ICAP protocol.
 * <p>
 * Sends OPTIONS requests and RESPMOD requests that carry a file as a chunked
 * response body, optionally with a preview, over a plain or TLS connection.
 * The status codes of all replies are collected in {@code statusHistory}.
 */

public class IcapQuery {

    /**
     * Reset to false at the start of each query and read again at the end. When it is true by
     * then, the call returns CANCELLED regardless of what the steps produced.
     */
    public volatile boolean cancelled;

    /**
     * Sent as the User-Agent header only when non-empty.
     */
    String userAgent;
    /**
     * Input values
     */
    boolean useTls;
    /**
     * Passed to the socket factory. When it is non-null and sniHost is empty, connect skips
     * hostname verification.
     */
    X509Certificate trustedCert;
    /**
     * -1 means no preview. A value of 0 or more adds a Preview header and sends that many bytes
     * before waiting for a reply.
     */
    int previewSize = -1;
    boolean allows399;  // also allow 399 replies besides 204

    // if set, the server certificate is checked against this host name
    // instead of the host of the URI. it is only used if the
    // connection is encrypted (useTls == true)
    String sniHost;

    /**
     * Insertion-ordered, so Host is written first, followed by User-Agent, Allow, Encapsulated and
     * Preview in the order they are put. Cleared by resetState.
     */
    private final LinkedHashMap requestHeaders = new LinkedHashMap();
    /**
     * Caller-supplied headers, sent after requestHeaders on every request and never cleared here.
     * Keys and values must be Strings because appendHeaders casts them.
     */
    HashMap extraHeaders = new LinkedHashMap();
    /**
     * Cleared only at the start of a query. Headers from a preview reply therefore stay, and the
     * final reply overwrites any with the same name.
     */
    final LinkedHashMap<String, String> responseHeaders = new LinkedHashMap<String, String>();
    /**
     * Written once by sendRequest and then cleared. Also cleared at the end of each query.
     */
    final LinkedHashMap trailers = new LinkedHashMap();


    /**
     * Results of the last query
     */
    int statusCode;
    // status codes of all replies read
    ArrayList statusHistory=new ArrayList();
    /**
     * Holds the decoded opt-body of an OPTIONS reply. It stays null for RESPMOD and when no
     * opt-body offset is found.
     */
    byte[] body;
    /**
     * Taken from the counting streams just before they are closed, so they cover the whole
     * exchange.
     */
    long bytesSent, bytesReceived;
    /**
     * Set only by queryFile. It measures from after connect until the final headers are read, or
     * until the early end after a preview.
     */
    long elapsedMillis;
    /**
     * Set true only when a preview reply other than 100 ends the exchange early.
     */
    boolean completed;

    /**
     * Written under the instance lock in connect and disconnect, but read without it by the query
     * methods. It is null once disconnect succeeds.
     */
    private volatile Socket socket;
    /**
     * Set by connect before the URI is validated. Later used for the Host header and the request
     * line.
     */
    private URI requestUri;

    /**
     * Sends OPTIONS and reads the reply headers, then reads the opt-body if the Encapsulated
     * header gives its offset. Returns the first non-OK step result, or CANCELLED.
     */
    public final QueryResult query(URI uri) {
        cancelled = false;
        resetState();

        // connect throws IllegalArgumentException for a wrong scheme or a missing host. Network
        // failures come back as results instead.
        QueryResult res = connect(uri);
        DataCountingOutputStream out = null;
        DataCountingInputStream in = null;
        BufferedInputStream bin = null;

        if (res == QueryResult.OK) {
            try {
                out = new DataCountingOutputStream(socket.getOutputStream());
                in = new DataCountingInputStream(socket.getInputStream());
                bin = new BufferedInputStream(in);
            } catch (IOException e) {
                res = QueryResult.UNEXPECTED_CLOSE;
            }
        }
        if (res == QueryResult.OK) {
            addDefaultHeaders();
            // null-body=0 tells the server the OPTIONS request carries no encapsulated body.
            requestHeaders.put("Encapsulated", "null-body=0");

            // Protocol interaction
            res = sendRequest(out, IcapRequestType.ICAP_REQUEST_OPTIONS);
        }
        if (res == QueryResult.OK) {
            res = readHeaders(bin);
        }

        if (res == QueryResult.OK) {
            final String encapsulated =
                    (String) responseHeaders.get("Encapsulated");
            if (encapsulated != null) {
                // Each comma-separated item is split at its first '='. An item with no '=' or with
                // '=' at position 0 is skipped. For example, "opt-body=0" gives key opt-body and
                // value 0.
                final String[] list = encapsulated.split(",");
                for (String item : list) {
                    final int equalSignPos;
                    if ((equalSignPos = item.indexOf('=')) <= 0 ||
                            equalSignPos >= item.length())
                        continue;

                    final String key = item.substring(0, equalSignPos),
                            value = item.substring(equalSignPos + 1, item.length());
                    if (key.equals("opt-body")) {
                        int length = -1;
                        try {
                            length = Integer.parseInt(value);
                        } catch (NumberFormatException ignored) {
                        }
                        // A value that is not a number leaves length at -1, so the item is ignored
                        // and the loop moves on.
                        if (length >= 0) {
                            // readBody skips length bytes and then decodes the chunked body into
                            // the body field. The first usable opt-body ends the search.
                            res = readBody(bin, length);
                            break;
                        }
                    }
                }
            }
        }
        // The socket is closed before the streams. Each stream's byte count is copied before that
        // stream is closed.
        disconnect();

        if (out != null) {
            try {
                bytesSent = out.byteCount;
                out.close();
            } catch (IOException ignored) {
            }
        }
        if (in != null) {
            try {
                bytesReceived = in.byteCount;
                in.close();
            } catch (IOException ignored) {
            }
        }
        if (bin != null) {
            try {
                bin.close();
            } catch (IOException ignored) {
            }
        }

        trailers.clear();
        // Cancellation wins over whatever result the steps produced.
        if (cancelled) return QueryResult.CANCELLED;

        return res;
    }

    /**
     * statusHistory, extraHeaders and trailers are not touched here. cancelled is reset separately
     * by the callers.
     */
    private void resetState() {
        statusCode = -1;
        requestHeaders.clear();
        responseHeaders.clear();
        body = null;

        bytesSent = bytesReceived = elapsedMillis = 0;
        completed = false;
    }

    /**
     * Sends RESPMOD with the file's bytes as a chunked res-body and returns the outcome of the
     * final reply headers. The reply body is not read.
     */
    public final QueryResult queryFile(URI uri, File file) {
        cancelled = false;

        final int previewSize = this.previewSize; // Copy instance data for the duration of the request
        resetState();

        // A missing, non-regular or unreadable file returns NO_CONTENT without connecting, after
        // state has already been reset.
        if (file.exists() && file.isFile() && file.canRead()) {
            QueryResult res = connect(uri);

            DataCountingOutputStream out = null;
            DataCountingInputStream in = null;
            BufferedInputStream bin = null;

            if (res == QueryResult.OK) {
                try {
                    out = new DataCountingOutputStream(socket.getOutputStream());
                    in = new DataCountingInputStream(socket.getInputStream());
                    bin = new BufferedInputStream(in);
                } catch (IOException e) {
                    res = QueryResult.UNEXPECTED_CLOSE;
                } catch (NullPointerException e) {
                    // A socket nulled by a concurrent disconnect surfaces here as a
                    // NullPointerException.
                    if (cancelled) res = QueryResult.CANCELLED; // socket is closed if canceled
                }
            }
            // The timer starts after connect, so elapsedMillis excludes connection and handshake
            // time.
            final long startMillis = System.currentTimeMillis();
            if (res == QueryResult.OK) {
                addDefaultHeaders();

                // Setup and protocol interaction
                if (allows399) requestHeaders.put("Allow", "204, 399");
                else requestHeaders.put("Allow", "204");
                // res-body=0 means the body starts right after the ICAP headers, with no
                // encapsulated HTTP headers.
                requestHeaders.put("Encapsulated", "res-body=0");
                if (previewSize >= 0)
                    requestHeaders.put("Preview",
                            Integer.toString(previewSize));

                res = sendRequest(out, IcapRequestType.ICAP_REQUEST_RESPMOD);
            }
            int offset = 0;
            final long maxLength = file.length();
            if (res == QueryResult.OK && previewSize >= 0) {
                offset = previewSize;
                // Sends the first previewSize bytes and then a zero-size chunk. That chunk carries
                // "; ieof" when the whole file fits in the preview, e.g. a 100-byte file with a
                // 4096-byte preview.
                res = streamFile(out, file, offset, 0, maxLength <= previewSize);

                if (res == QueryResult.OK) {
                    res = readHeaders(bin);
                    if (res == QueryResult.OK) {
                        // Any status other than 100, such as 204, ends the exchange here and skips
                        // the rest of the file.
                        if (statusCode != 100) {
                            // Disconnect immediately IF server is using the preview message to signal it doesn't need the whole file
                            disconnect();
                            if (out != null) {
                                try {
                                    bytesSent = out.byteCount;
                                    out.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (in != null) {
                                try {
                                    bytesReceived = in.byteCount;
                                    in.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (bin != null) {
                                try {
                                    bin.close();
                                } catch (IOException ignored) {
                                }
                            }
                            completed = true;
                            elapsedMillis = Math.max(0, System.currentTimeMillis() - startMillis);
                            if (cancelled) return QueryResult.CANCELLED;

                            return res;
                        } else {
                            // Else continue and read rest of file
                            if (maxLength <= previewSize)
                                res = QueryResult.UNEXPECTED_100;
                        }
                    }
                }
            }
            if (res == QueryResult.OK) {
                // Sends the remaining bytes from offset onward. Example: a 10000-byte file with
                // preview 4096 sends bytes 4096..9999, that is 5904 bytes, then a zero chunk.
                // Without a preview, offset is 0 and all 10000 bytes are sent.
                res = streamFile(out, file, maxLength - offset, offset, false);
            }
            if (res == QueryResult.OK) {
                // Reads only the final reply's status and headers.
                res = readHeaders(bin);
            }

            elapsedMillis = Math.max(0, System.currentTimeMillis() - startMillis);

            disconnect();

            if (out != null) {
                try {
                    bytesSent = out.byteCount;
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    bytesReceived = in.byteCount;
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException ignored) {
                }
            }
            trailers.clear();
            if (cancelled) return QueryResult.CANCELLED;

            return res;
        } else
            return QueryResult.NO_CONTENT;
    }

    /**
     * Splits on single spaces and requires the first token to be ICAP/1.0. "ICAP/1.0 204 No
     * Content" gives 204. Any other version, a missing code or a non-numeric code gives -1.
     */
    private static int parseStatusLine(String statusLine) {
        final String[] strings = statusLine.split(" ");
        try {
            return "ICAP/1.0".equals(strings[0].trim())
                    ? Integer.parseInt(strings[1]) : -1;
        } catch (NumberFormatException ignored) {
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        return -1;
    }

    /**
     * Returns false only for an empty line, which ends the header block. Text after the first ':'
     * is rejoined, so "K: a:b" stores K -> a:b. A line without ':' is ignored but still returns
     * true. A repeated name overwrites the earlier value.
     */
    private boolean parseHeaderLine(String headerLine) {
        if ("".equals(headerLine))
            return false;

        final String[] strings = headerLine.split(":");
        final int length;
        if ((length = strings.length) > 1) {
            final StringBuilder sb = new StringBuilder();
            sb.append(strings[1]);
            for (int i = 2; i < length; i++) {
                sb.append(":");
                sb.append(strings[i]);
            }
            responseHeaders.put(strings[0].trim(), sb.toString().trim());
        }
        return true;
    }

    /**
     * Reads byte by byte. The first line is parsed as the status line and appended to
     * statusHistory, and later lines are parsed as headers until an empty line. Returns OK once a
     * valid status line has been read, even if the stream then ends.
     */
    private QueryResult readHeaders(BufferedInputStream in) {
        int i, prev = -1;
        boolean status = false;
        StringBuilder sb = new StringBuilder();
        try {
            while ((i = in.read()) >= 0) {
                if (i == '\n' || i == '\r') {
                    // The second byte of a CRLF or LFCR pair is skipped. prev is reset to -1 so
                    // that the next line break is not mistaken for part of this pair, e.g.
                    // "\r\n\r\n" still yields an empty line.
                    if ((prev == '\r' || prev == '\n') && i != prev) {
                        prev = -1;
                        continue;
                    }

                    final String line = sb.toString();
                    if (!status) {
                        statusCode = parseStatusLine(line.trim());
                        status = true;
                        statusHistory.add(statusCode);
                        // An unparseable status line stops reading immediately. The -1 has already
                        // been recorded in statusHistory.
                        if (statusCode == -1) {
                            return QueryResult.MALFORMED_REPLY;
                        }
                        sb.setLength(0);
                    } else if (parseHeaderLine(line.trim())) {
                        sb.setLength(0);
                    } else break;
                } else
                    sb.append((char) i);

                prev = i;
            }
            // consume the second byte of the line break ending the headers
            in.mark(1);
            final int next = in.read();
            in.reset();
            // The empty line exits the loop at its first break byte, so its second byte is still
            // pending. Only a line-break byte is consumed, so a body that starts right after a
            // lone break stays intact.
            if (next == '\r' || next == '\n') {
                in.read();
            }
        } catch (SocketTimeoutException e) {
            return QueryResult.READ_TIMEOUT;
        } catch (NullPointerException e) {
            // A stream or socket nulled by cancel surfaces as a NullPointerException.
            if (cancelled) return QueryResult.CANCELLED; // socket is closed and in/out streams are null if canceled
        } catch (IOException e) {
            // An IOException while cancelled falls through to the final return, and the caller
            // then reports CANCELLED.
            if (!cancelled) return QueryResult.UNEXPECTED_CLOSE;
        }
        return status ? QueryResult.OK : QueryResult.MALFORMED_REPLY;
    }

    /**
     * maxLength is the opt-body offset. That many bytes are skipped, and then chunks are decoded
     * into body until a zero-size chunk.
     */
    private QueryResult readBody(BufferedInputStream in, int maxLength) {
        QueryResult res = QueryResult.OK;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            if (maxLength > 0) {
                int n = 0;
                while (n < maxLength) {
                    // skip may return 0 before end of stream. A single read then advances one
                    // byte, and -1 from that read means the stream ended.
                    final long skipped = in.skip(maxLength - n);
                    if (skipped > 0) {
                        n += skipped;
                    } else if (in.read() >= 0) {
                        n++;
                    } else {
                        throw new IOException("Unexpected end of stream");
                    }
                }
            }
            while (readChunk(in, bos) > 0)
                ;
        } catch (SocketTimeoutException e) {
            res = QueryResult.READ_TIMEOUT;
        } catch (MalformedChunkCodingException e) {
            res = QueryResult.MALFORMED_REPLY;
        } catch (IOException e) {
            res = QueryResult.UNEXPECTED_CLOSE;
        } catch (NumberFormatException e) {
            res = QueryResult.MALFORMED_REPLY;
        }
        // Set even after an error, holding whatever chunks were decoded before it.
        body = bos.toByteArray();
        return res;

    }

    /**
     * Reads one chunk of a chunked body into out and returns its size.
     * Chunk extensions after ';' in the size line are ignored.
     */
    private static int readChunk(BufferedInputStream in, ByteArrayOutputStream out) throws IOException {

        // The size line is collected up to CR. A chunk extension after ';' is dropped, e.g. "1a;
        // ieof" gives 26. An empty or non-hex size throws NumberFormatException, which readBody
        // maps to MALFORMED_REPLY.
        final StringBuffer sb = new StringBuffer();
        int c, chunkSize = -1;
        c = -1;
        while (c != '\r') {
            c = in.read();
            if (c == -1) {
                throw new MalformedChunkCodingException("Unexpected end of stream");
            }
            if (c == '\r') {
                String val = sb.toString().trim();
                final int semicolon;
                if ((semicolon = val.indexOf(';')) > 0) {
                    val = val.substring(0, semicolon);
                }
                chunkSize = Integer.parseInt(val, 16);
                if (in.read() != '\n') {
                    throw new MalformedChunkCodingException("Newline expected");
                }
            } else {
                sb.append((char) c);
            }
        }
        // A negative size such as "-1", which parseInt accepts in base 16, is rejected here.
        if (chunkSize < 0) {
            throw new MalformedChunkCodingException("Invalid chunk size");
        }
        int nbRead = 0;
        // The buffer is capped at 4096 bytes, and its length is 0 for the terminating chunk, so
        // the read loop is skipped for it.
        byte[] tmp = new byte[Math.min(chunkSize, 4096)];
        while (nbRead < chunkSize) {
            final int n = in.read(tmp, 0, Math.min(tmp.length, chunkSize - nbRead));
            if (n < 0) {
                throw new MalformedChunkCodingException("Unexpected end of stream");
            }
            out.write(tmp, 0, n);
            nbRead += n;
        }
        // CRLF must follow the data directly, including right after the zero-size chunk.
        if (in.read() != '\r') {
            throw new MalformedChunkCodingException("Newline expected");
        }
        if (in.read() != '\n') {
            throw new MalformedChunkCodingException("Newline expected");
        }
        return chunkSize;
    }

    /**
     * Synchronized with connect, so a cancel from another thread either prevents the connection or
     * closes the socket after it is set. Closing the socket makes a blocked read or write fail.
     */
    public final void disconnect() {
        synchronized (this) {
            if (socket != null) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Requires connect to have set requestUri.
     */
    private void addDefaultHeaders() {
        requestHeaders.put("Host", requestUri.getHost());
        if (!TextUtils.isEmpty(userAgent))
            requestHeaders.put("User-Agent", userAgent);
    }

    /**
     * Opens a plain or TLS socket to the URI host on its port, or 1344 if none is given. The
     * connect timeout is 5 s and the read timeout is 30 s. Returns OK, CANCELLED,
     * SERVER_NOT_TRUSTED or CANT_CONNECT.
     */
    private QueryResult connect(URI uri) {
        this.requestUri = uri;
        if (!"icap".equals(uri.getScheme())) {
            throw new IllegalArgumentException("Wrong scheme in URI.");
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("No host in URI.");
        }
        QueryResult res = QueryResult.CANT_CONNECT;
        synchronized (this) {
            if (cancelled) return QueryResult.CANCELLED;

            // An existing connected socket is reused. After disconnect it is null, so each query
            // normally opens a new one.
            if (socket == null || !socket.isConnected()) {
                try {
                    int port = requestUri.getPort();
                    if (port == -1) port = 1344; // default ICAP port
                    if (useTls) {
                        String hostName = requestUri.getHost();
                        SSLSocket sslSocket = (SSLSocket) CustomSslFactoryUtil.getSocketFactory(trustedCert).createSocket();
                        boolean established = false;
                        try {
                            sslSocket.connect(new InetSocketAddress(InetAddress.getByName(requestUri.getHost()), port), 5000);
                            sslSocket.startHandshake();
                            SSLSession session = sslSocket.getSession();
                            // A non-empty sniHost is verified against the session in place of the
                            // URI host.
                            if (!TextUtils.isEmpty(this.sniHost)) {
                                TlsUtil.verifyHostname(this.sniHost, session);
                            } else if (trustedCert == null) {
                                // only if custom cert NOT defined
                                TlsUtil.verifyHostname(hostName, session);
                            }
                            socket = sslSocket;
                            established = true;
                        } finally {
                            // A socket whose connect, handshake or verification failed is closed
                            // before the exception propagates.
                            if (!established) {
                                try {
                                    sslSocket.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    } else {
                        Socket plainSocket = new Socket();
                        plainSocket.connect(new InetSocketAddress(InetAddress.getByName(requestUri.getHost()), port), 5000);
                        socket = plainSocket;
                    }
                    socket.setSoTimeout(30 * 1000);

                    res = QueryResult.OK;
                } catch (SSLHandshakeException e){
                    e.printStackTrace();
                    res = QueryResult.SERVER_NOT_TRUSTED;
                } catch (KeyManagementException e) {
                } catch (KeyStoreException e) {
                } catch (NoSuchAlgorithmException e) {
                } catch (IOException e) {
                }
            }
        }
        return res;
    }

    /**
     * Builds the request line, all headers and the blank line in one string and writes it as UTF-8
     * in a single write and flush. A write failure gives UNEXPECTED_CLOSE.
     */
    private QueryResult sendRequest(DataCountingOutputStream out, IcapRequestType queryType) {
        final StringBuilder sb = new StringBuilder();

        switch (queryType) {
            case ICAP_REQUEST_RESPMOD:
                sb.append("RESPMOD");
                break;
            case ICAP_REQUEST_OPTIONS:
                sb.append("OPTIONS");
                break;
        }
        // The target is rebuilt from the scheme-specific part, so host, port, path and query are
        // kept while any fragment is dropped.
        sb.append(" icap:").append(requestUri.getSchemeSpecificPart()).append(" ")
                .append("ICAP/1.0").append("\r\n");

        appendHeaders(sb, requestHeaders);
        appendHeaders(sb, extraHeaders);
        appendHeaders(sb, trailers);

        trailers.clear(); // trailers are only sent with one request
        sb.append("\r\n");


        final String icapMessage = sb.toString();
        QueryResult res = QueryResult.OK;
        try {
            out.write(icapMessage.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            res = QueryResult.UNEXPECTED_CLOSE;
        }
        return res;
    }

    /**
     * Writes maxLength bytes of the file, starting skip bytes in, as chunks of at most 5000 bytes.
     * A zero-size chunk always ends the output, marked "; ieof" when end is true. File errors give
     * NO_CONTENT and write errors give UNEXPECTED_CLOSE.
     */
    private static QueryResult streamFile(DataCountingOutputStream out, File file,
                                          long maxLength, long skip, boolean end) {
        // Handle empty files in advance
        if (maxLength == 0) {
            QueryResult res = QueryResult.OK;
            // Nothing from this array is written, because the chunk size passed is 0, so only the
            // terminating chunk goes out.
            byte[] bs = new byte[1];
            try {
                writeChunk(bs, 0, out, end);
            } catch (IOException e) {
                res = QueryResult.UNEXPECTED_CLOSE;
            }
            return res;
        }

        // Setup input streams and skip bytes if needed
        FileInputStream fin = null;
        BufferedInputStream bin = null;
        try {
            fin = new FileInputStream(file);
            bin = new BufferedInputStream(fin);
            if (skip > 0) {
                int n = 0;
                // Loops because skip may skip fewer bytes than asked.
                while (n < skip) {
                    n += bin.skip(skip - n);
                }
            }
        } catch (IOException e) {
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException ignored) {
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {
                }
            }
            return QueryResult.NO_CONTENT;
        }

        // Copy the file to client in chunks
        byte[] data = new byte[(int) (maxLength > 5000 ? 5000 : maxLength)];
        long readTotal = 0;
        QueryResult res = QueryResult.OK;
        int nbRead;
        do {
            try {
                // Each read is limited to the bytes still owed. Once readTotal reaches maxLength,
                // the requested length is 0, the read returns 0 and a zero chunk is written.
                nbRead = bin.read(data, 0, (int) (data.length > maxLength - readTotal ? maxLength - readTotal : data.length));
            } catch (IOException e) {
                res = QueryResult.NO_CONTENT;
                break;
            }
            readTotal += nbRead;
            if (nbRead == -1) nbRead = 0;
            try {
                writeChunk(data, nbRead, out, end);
            } catch (IOException e) {
                res = QueryResult.UNEXPECTED_CLOSE;
                break;
            }
        } while (nbRead > 0);
        try {
            // Closing the buffered stream also closes the underlying FileInputStream.
            bin.close();
        } catch (IOException ignored) {
        }
        return res;
    }

    /**
     * offset is the number of bytes of buffer to send. Example: 5000 writes "1388", CRLF, the
     * data, CRLF. Size 0 with end writes "0; ieof", CRLF, CRLF.
     */
    private static final void writeChunk(byte[] buffer, int offset, DataCountingOutputStream os, boolean end) throws IOException {
        os.write(Integer.toHexString(offset).getBytes("UTF-8"));
        if (end && offset == 0) os.write("; ieof".getBytes("UTF-8"));
        os.write("\r\n".getBytes("UTF-8"));
        if (offset > 0) {
            os.write(buffer, 0, offset);
        }
        os.write("\r\n".getBytes("UTF-8"));
        os.flush();
    }

    /**
     * Writes each entry as "name: value" with CRLF in the map's iteration order. A null map adds
     * nothing.
     */
    private static StringBuilder appendHeaders(StringBuilder sb, HashMap headers) {
        if (headers != null) {
            Set set = headers.entrySet();
            for (Object aSet : set) {
                final Map.Entry entry = (Map.Entry) aSet;
                sb.append((String) entry.getKey()).append(":").append(' ')
                        .append((String) entry.getValue()).append("\r\n");
            }
        }
        return sb;
    }

    /**
     * True for a null or empty string. Otherwise every char must lie strictly between min and max
     * and not appear in blackListed.
     */
    static boolean hasOnlyAllowedChars(String str,
                                       int min, int max, String blackListed) {
        if (TextUtils.isEmpty(str))
            return true;
        boolean onlyAllowed = true;
        for (int i = 0; i < str.length(); i++) {
            final char ch;
            if (!((ch = str.charAt(i)) > min && ch < max
                    && blackListed.indexOf(ch) == -1)) {
                onlyAllowed = false;
                break;
            }
        }
        return onlyAllowed;
    }

    static boolean isPrintable(String str) {
        // Accepts chars 32 through 255 except 127.
        return hasOnlyAllowedChars(str, 31, 256, "\u007f");
    }

    enum IcapRequestType {
        ICAP_REQUEST_OPTIONS,
        ICAP_REQUEST_RESPMOD
    }

    /**
     * Outcome of a query. Each value carries a fixed numeric code from 1 to 10.
     */
    public enum QueryResult {
        OK(1),
        CANCELLED(2),
        CANT_CONNECT(3),
        SERVER_NOT_TRUSTED (4),
        NO_CONTENT(5),
        UNEXPECTED_100(6),
        UNEXPECTED_CLOSE(7),
        MALFORMED_REPLY(8),
        READ_TIMEOUT(9),
        SKELETON_APK_REQUIRED(10);

        final int code;
        QueryResult(int code) {
            this.code = code;
        }
    }

}
