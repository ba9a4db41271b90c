// Stand-in for the scan cloud that the antivirus reaches: the token service (doorman), the hash
// reputation service (ORSP), the ICAP scan box and the upload bus (obus). Runs on 127.0.0.1 only.
// Verdicts come from the request: a SHA-1 on the known-bad list of its data file is infected,
// any other hash is unknown to the reputation service and clean for the scan box.
// The doorman (HTTPS) and the scan box (ICAP over TLS) serve one certificate, made with keytool as
// the licence-server stand-in makes its own, for 127.0.0.1 and the scan box's name; trustInThisJvm()
// hands it to the program as a device would have it: in the CA store, and as the scan box's
// trusted certificate.
package com.telteno.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telteno.servers.LicenceServerStandIn;
import com.telteno.ufo.lynx.LynxScan;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class ScanCloudServer {
    /** Port of the token service, as set in res/values/av.xml (ultralight_doorman_url). */
    public static final int DOORMAN_PORT = 18641;
    public static final String DATA = "stubs/servers/data/scancloud.txt";
    private static final String STORE = "target/standin/scan-cloud.p12";
    /** The name the program verifies on the scan box's certificate (LynxScan's sniHost). */
    private static final String SCAN_BOX_NAME = "scan.vendor.example";

    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, String> knownBad = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private HttpsServer doormanServer;
    private HttpServer http;
    private ServerSocket icap;

    /** What arrived, for tests: "doorman", "orsp <hashes>", "icap <sha1>", "obus <path>". */
    public final List<String> requests = new ArrayList<>();
    /** Uploaded obus bodies. */
    public final List<String> uploads = new ArrayList<>();
    /**
     * Above 0: the doorman answers tokens over several lines, sending the first line and the rest
     * in two flushed writes this many milliseconds apart.
     */
    public volatile int doormanSplitPauseMillis;

    public ScanCloudServer() throws IOException {
        this(DATA);
    }

    public ScanCloudServer(String dataFile) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(new File(dataFile)))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.trim().split("\\s+", 3);
                if (f.length == 3 && f[0].equals("client")) clients.put(f[1], f[2]);
                else if (f.length == 3 && f[0].equals("bad")) knownBad.put(f[1].toLowerCase(), f[2]);
            }
        }
    }

    /**
     * Lets the program in this JVM trust the stand-in's certificate: this JVM's default trust (the
     * device's CA store) takes it, and the antivirus takes it as the scan box's trusted certificate
     * (where it otherwise has its built-in one). Returns the stand-in's TLS context.
     */
    public static SSLContext trustInThisJvm() throws Exception {
        KeyStore keyStore = LicenceServerStandIn.loadOrCreateKeyStore(STORE, "ip:127.0.0.1,dns:" + SCAN_BOX_NAME);
        System.setProperty("javax.net.ssl.trustStore", new File(STORE).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Field trusted = LynxScan.class.getDeclaredField("certificateBytes");
        trusted.setAccessible(true);
        trusted.set(null, keyStore.getCertificate(keyStore.aliases().nextElement()).getEncoded());
        return LicenceServerStandIn.context(keyStore);
    }

    public ScanCloudServer start() throws Exception {
        SSLContext tls = trustInThisJvm();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        icap = tls.getServerSocketFactory().createServerSocket(0, 50, local);
        Thread t = new Thread(this::acceptIcap, "icap-standin");
        t.setDaemon(true);
        t.start();
        doormanServer = HttpsServer.create(new InetSocketAddress(local, DOORMAN_PORT), 0);
        doormanServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        doormanServer.createContext("/doorman/v1/tokens", this::doorman);
        doormanServer.start();
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/orsp", this::orsp);
        http.createContext("/obus", this::obus);
        http.start();
        return this;
    }

    public void stop() {
        if (doormanServer != null) doormanServer.stop(0);
        if (http != null) http.stop(0);
        try {
            if (icap != null) icap.close();
        } catch (IOException ignored) {
        }
    }

    /** Tokens issued so far are no longer accepted, as when they expire on the server side. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    public synchronized boolean isKnownBad(String sha1) {
        return sha1 != null && knownBad.containsKey(sha1.toLowerCase());
    }

    // ---- token service

    private void doorman(HttpExchange ex) throws IOException {
        String body = read(ex.getRequestBody());
        synchronized (this) { requests.add("doorman"); }
        try {
            JSONObject credentials = new JSONObject(body).getJSONObject("credentials");
            String user = credentials.optString("username");
            String pass = credentials.optString("password_sha1");
            if (!pass.equalsIgnoreCase(clients.get(user))) {
                reply(ex, 401, "");
                return;
            }
        } catch (JSONException e) {
            reply(ex, 400, "");
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (this) { tokens.add(token); }
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            JSONObject apis = new JSONObject();
            apis.put("scan", new JSONObject().put("fso", service("icap://127.0.0.1:" + icap.getLocalPort() + "/av", token)));
            apis.put("lorsp", new JSONObject().put("fr", service(base + "/orsp", token)));
            apis.put("obus", new JSONObject()
                    .put("telemetry_ultralight_android", service(base + "/obus/t", token))
                    .put("android_ultralight_sample", service(base + "/obus/s", token)));
            JSONObject answer = new JSONObject().put("allowed_apis", apis);
            if (doormanSplitPauseMillis > 0) {
                replyInTwo(ex, answer.toString(2), doormanSplitPauseMillis);
            } else {
                reply(ex, 200, answer.toString());
            }
        } catch (JSONException e) {
            reply(ex, 500, "");
        }
    }

    private static JSONObject service(String url, String token) throws JSONException {
        return new JSONObject().put("ttl", 86400).put("service_url", url)
                .put("headers", new JSONObject().put("X-Token", token)).put("params", new JSONObject());
    }

    private synchronized boolean authorised(String token) {
        return token != null && tokens.contains(token);
    }

    // ---- hash reputation

    private void orsp(HttpExchange ex) throws IOException {
        String body = read(ex.getRequestBody());
        synchronized (this) { requests.add("orsp " + body.trim().replace('\n', ' ')); }
        if (!authorised(ex.getRequestHeaders().getFirst("X-Token"))) {
            reply(ex, 401, "");
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            for (String hash : body.split("\n")) {
                hash = hash.trim().toLowerCase();
                if (isKnownBad(hash)) {
                    answer.put(hash, new JSONObject().put("fso_r", 100).put("ttls", 3600)
                            .put("infname2", knownBad.get(hash)));
                }
            }
        } catch (JSONException e) {
            reply(ex, 500, "");
            return;
        }
        reply(ex, 200, answer.toString());
    }

    // ---- upload bus

    private void obus(HttpExchange ex) throws IOException {
        String body = read(ex.getRequestBody());
        synchronized (this) {
            requests.add("obus " + ex.getRequestURI().getPath());
            uploads.add(body);
        }
        reply(ex, authorised(ex.getRequestHeaders().getFirst("X-Token")) ? 200 : 401, "");
    }

    // ---- ICAP scan box

    private void acceptIcap() {
        while (!icap.isClosed()) {
            try (Socket s = icap.accept()) {
                s.setSoTimeout(10000);
                icapExchange(s.getInputStream(), s.getOutputStream());
            } catch (IOException ignored) {
            }
        }
    }

    private void icapExchange(InputStream in, OutputStream out) throws IOException {
        String requestLine = line(in);
        Map<String, String> headers = new LinkedHashMap<>();
        for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) {
            int colon = l.indexOf(':');
            if (colon > 0) headers.put(l.substring(0, colon).trim(), l.substring(colon + 1).trim());
        }
        if (requestLine == null) return;
        if (requestLine.startsWith("OPTIONS")) {
            write(out, "ICAP/1.0 200 OK\r\nMethods: RESPMOD\r\nEncapsulated: null-body=0\r\n\r\n");
            return;
        }
        if (!authorised(headers.get("X-Token"))) {
            write(out, "ICAP/1.0 401 Unauthorized\r\n\r\n");
            return;
        }
        String sha1 = null;
        String meta = headers.get("X-Object-Meta");
        if (meta != null) {
            try {
                JSONObject json = new JSONObject(URLDecoder.decode(meta, "UTF-8"));
                JSONObject skeleton = json.optJSONObject("skeleton_apk");
                sha1 = skeleton != null ? skeleton.optString("orig_sha1", null) : json.optString("sha1", null);
            } catch (JSONException e) {
                write(out, "ICAP/1.0 400 Bad Request\r\n\r\n");
                return;
            }
        }
        readChunks(in, null); // the preview
        if (sha1 == null) {
            // no metadata: take the whole file and hash it
            write(out, "ICAP/1.0 100 Continue\r\n\r\n");
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                readChunks(in, digest);
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) hex.append(String.format("%02x", b));
                sha1 = hex.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        synchronized (this) { requests.add("icap " + sha1); }
        if (isKnownBad(sha1)) {
            String name = knownBad.get(sha1.toLowerCase()).replace("[sha1]", sha1.substring(0, 10));
            write(out, "ICAP/1.0 200 OK\r\nX-TelteNo-Scan-Result: infected\r\nX-TelteNo-Infection-Name: \""
                    + name + "\"\r\nEncapsulated: null-body=0\r\n\r\n");
        } else {
            write(out, "ICAP/1.0 204 No Content\r\nEncapsulated: null-body=0\r\n\r\n");
        }
    }

    /** Reads chunks up to the last (size 0) one, feeding the data to digest when given. */
    private static void readChunks(InputStream in, MessageDigest digest) throws IOException {
        for (;;) {
            String size = line(in);
            if (size == null) throw new IOException("end of stream");
            int semi = size.indexOf(';');
            int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
            if (n == 0) {
                line(in);
                return;
            }
            byte[] data = new byte[n];
            int got = 0;
            while (got < n) {
                int r = in.read(data, got, n - got);
                if (r < 0) throw new IOException("end of stream");
                got += r;
            }
            if (digest != null) digest.update(data);
            line(in);
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
        out.flush();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toString("UTF-8");
    }

    /** A 200 answer whose first line goes out, flushed, a pause before the rest. */
    private static void replyInTwo(HttpExchange ex, String body, int pauseMillis) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        int cut = body.indexOf('\n') + 1;
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes, 0, cut);
            os.flush();
            try {
                Thread.sleep(pauseMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            os.write(bytes, cut, bytes.length - cut);
        }
        ex.close();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }
}
