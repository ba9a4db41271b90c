// Stands in for the promotion-message feed (HTTP GET on 127.0.0.1 answering the message list XML
// that FsmsUpdateInformation.savePromotionMessages stores). It serves the one message it is given.
package com.telteno.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PromotionServerStandIn implements AutoCloseable {
    private final HttpServer server;
    private final String feed;
    /** Query strings of the requests that arrived. */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    /**
     * @param encodedContent message text as the feed carries it (Base64LikeCoder form)
     * @param startDate, endDate dd.MM.yyyy
     * @param notifyTime HH:mm
     */
    public PromotionServerStandIn(String encodedContent, String url, String startDate, String endDate,
                                  int frequencyDays, String notifyTime, int version) throws IOException {
        feed = "<messagelist><message><content>" + encodedContent + "</content><url>" + url
                + "</url><startdate>" + startDate + "</startdate><enddate>" + endDate
                + "</enddate><frequency>" + frequencyDays + "</frequency><type>1</type><showninclientat>"
                + notifyTime + "</showninclientat></message><version>" + version + "</version></messagelist>";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/promotions";
    }

    private void handle(HttpExchange exchange) throws IOException {
        queries.add(exchange.getRequestURI().getRawQuery());
        byte[] bytes = feed.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
