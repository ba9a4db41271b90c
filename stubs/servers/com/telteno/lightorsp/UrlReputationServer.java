// Stand-in for the URL-reputation service (light ORSP) and its doorman, on 127.0.0.1. The doorman
// accepts any credentials and hands out the lookup URL with an API key; each lookup scores the
// URL's host from a small table.
package com.telteno.lightorsp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class UrlReputationServer {
    /** The port the setting PREF_APP_DOORMAN_URL names. */
    public static final int PORT = 17391;
    private static final String API_KEY = "k-0001";
    /** Category scores by host; other hosts get DEFAULT. */
    public static final Map<String, String> TABLE = new LinkedHashMap<String, String>();
    private static final String DEFAULT = "{\"safe\":40}";

    static {
        TABLE.put("harmful.example", "{\"safe\":-80}");
        TABLE.put("bank.example", "{\"safe\":60,\"fso_safe\":90,\"fso_banking\":100}");
        TABLE.put("adult.example", "{\"safe\":20,\"adult\":90}");
        TABLE.put("chat.example", "{\"safe\":30,\"chat\":80}");
        TABLE.put("mail.example", "{\"safe\":50,\"webmail\":90}");
    }

    private HttpServer server;
    /** Lookups answered. */
    public final AtomicInteger lookups = new AtomicInteger();
    /** Doorman logins answered. */
    public final AtomicInteger logins = new AtomicInteger();
    /**
     * Above 0: a lookup is answered over two lines, the first sent and flushed this many
     * milliseconds before the second.
     */
    public volatile int splitPauseMillis;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.createContext("/doorman", this::doorman);
        server.createContext("/ur", this::lookup);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void doorman(HttpExchange exchange) throws IOException {
        drain(exchange);
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "");
            return;
        }
        logins.incrementAndGet();
        reply(exchange, 200, "{\"allowed_apis\":{\"lorsp\":{\"ur\":{\"service_url\":\"http://127.0.0.1:" + PORT
                + "/ur\",\"params\":{\"apikey\":\"" + API_KEY + "\"},\"headers\":{\"X-Client\":\"lorsp\"}}}}}");
    }

    private void lookup(HttpExchange exchange) throws IOException {
        drain(exchange);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!"POST".equals(exchange.getRequestMethod()) || !API_KEY.equals(query.get("apikey"))) {
            reply(exchange, 401, "");
            return;
        }
        String url = query.get("u1");
        String host = null;
        try {
            host = url == null ? null : new URI(url).getHost();
        } catch (Exception e) {
        }
        if (host == null) {
            reply(exchange, 400, "");
            return;
        }
        lookups.incrementAndGet();
        String scores = TABLE.containsKey(host) ? TABLE.get(host) : DEFAULT;
        String answer = "{\"u1\":{\"c\":" + scores + ",\"ttl\":\"3600000\"}}";
        if (splitPauseMillis > 0) {
            replyInTwo(exchange, "{\n", answer.substring(1), splitPauseMillis);
        } else {
            reply(exchange, 200, answer);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static void drain(HttpExchange exchange) throws IOException {
        byte[] buffer = new byte[1024];
        while (exchange.getRequestBody().read(buffer) > 0) {
        }
    }

    /** A 200 answer of first then rest, in two flushed writes a pause apart. */
    private static void replyInTwo(HttpExchange exchange, String first, String rest, int pauseMillis) throws IOException {
        byte[] head = first.getBytes(StandardCharsets.UTF_8);
        byte[] tail = rest.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, head.length + tail.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(head);
            out.flush();
            try {
                Thread.sleep(pauseMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(tail);
        }
        exchange.close();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
