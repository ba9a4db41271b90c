// Stand-in for the remote-settings server behind the licence state's download URL (answers a GET
// with the settings file the test sets) and response URL (acknowledgements with KEY, FILE_ID and
// APPLY_STATUS): listens on 127.0.0.1, records the query and body of each POST and answers 200.
package com.telteno.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteSettingsAckServer {
    /** "query|body" of each POST, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** Answered to a GET; null answers 404. */
    public volatile String settingsXml;
    private final HttpServer server;

    public RemoteSettingsAckServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            String xml = settingsXml;
            if (xml == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] text = xml.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, text.length);
                exchange.getResponseBody().write(text);
            }
            exchange.close();
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        requests.add((query == null ? "" : query) + "|" + body.toString("UTF-8"));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        RemoteSettingsAckServer server = new RemoteSettingsAckServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("remote settings acknowledgement stand-in on " + server.url());
    }
}
