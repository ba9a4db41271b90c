// Stands in for the purchase server that the in-app billing flow asks (billing.v3 RND and IAPS
// kinds, JSON over HTTP on 127.0.0.1): it lists the products it was given, and it verifies no
// purchase, so every purchase stays unpaid.
package com.telteno.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseServerStandIn implements AutoCloseable {
    /** The port of the purchase server setting (string iab_base64_key). */
    public static final int PORT = 18470;

    private final HttpServer server;
    private final List<String> products;
    /** Method names ("getProducts", "purchase", "product") in the order they arrived, with their bodies. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public PurchaseServerStandIn(int port, String... products) throws IOException {
        this.products = java.util.Arrays.asList(products);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Path: /<app code>/<method>/
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String method = parts.length > 2 ? parts[2] : "";
        requests.add(method + " " + read(exchange.getRequestBody()));
        StringBuilder list = new StringBuilder();
        if (method.equals("getProducts")) {
            for (String p : products) list.append(list.length() == 0 ? "" : ",").append("{\"productIdentifier\":\"").append(p).append("\"}");
            answer(exchange, 200, "{\"meta\":[" + list + "]}");
        } else if (method.equals("product")) {
            for (String p : products) list.append(list.length() == 0 ? "" : ",").append("\"").append(p).append("\":{\"subscription_length\":\"365\"}");
            answer(exchange, 200, "{\"product_list\":{" + list + "}}");
        } else if (method.equals("purchase")) {
            // RND reads "verified"; IAPS counts any 200 as verified, so it gets 402.
            if (parts[1].equals("FSMS")) answer(exchange, 200, "{\"verified\":false}");
            else answer(exchange, 402, "{\"error\":\"not paid\"}");
        } else {
            answer(exchange, 404, "{}");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
