// Stands in for the anti-theft reply and reset servers and the portal that takes push
// registrations, whose URLs the licence state carries (info keys 26, 32 and 30). Listens on
// 127.0.0.1, answers every request with HTTP 200 and records the method, path and form fields
// (query and body) of each request that arrives.
package com.telteno.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class AntiTheftReplyServer implements HttpHandler {

	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> fields;

		Request(String method, String path, Map<String, String> fields) {
			this.method = method;
			this.path = path;
			this.fields = fields;
		}
	}

	private final HttpServer server;
	private final List<Request> requests = new ArrayList<Request>();

	public AntiTheftReplyServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newSingleThreadExecutor());
		server.start();
	}

	/** The base URL to store in the licence state, e.g. "http://127.0.0.1:40001/at/reply". */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** Waits up to timeoutMs for at least count requests. */
	public synchronized List<Request> awaitRequests(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (requests.size() < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return new ArrayList<Request>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), fields);
		parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), fields);
		synchronized (this) {
			requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), fields));
			notifyAll();
		}
		byte[] answer = "OK".getBytes("UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static void parseForm(String form, Map<String, String> fields) throws IOException {
		if (form == null || form.length() == 0)
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0)
			buffer.write(chunk, 0, n);
		return buffer.toByteArray();
	}
}
