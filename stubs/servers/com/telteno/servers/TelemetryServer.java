// Stand-in for the upstream telemetry receiver (POST <base>/upstream/v2 with a JSON array of
// events): listens on 127.0.0.1, records each posted body and answers with a settable status.
package com.telteno.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TelemetryServer {
    /** The port that string upstream_tenant_id names. */
    public static final int PORT = 8787;

    public final List<String> bodies = new CopyOnWriteArrayList<String>();
    /** Every post that arrived, answered or refused. */
    public final AtomicInteger posts = new AtomicInteger();
    /** Status answered to the next posts; 204 accepts them. */
    public volatile int status = 204;
    private final HttpServer server;

    public TelemetryServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/upstream/v2", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        final int answer = status;
        posts.incrementAndGet();
        if (answer < 300) {
            bodies.add(body.toString("UTF-8"));
            exchange.sendResponseHeaders(answer, -1);
        } else {
            byte[] text = ("status " + answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer, text.length);
            exchange.getResponseBody().write(text);
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        TelemetryServer server = new TelemetryServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("telemetry stand-in on " + server.url());
    }
}
