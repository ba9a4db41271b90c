// Stands in for the licence and update server (MSP): HTTPS on 127.0.0.1 at the port and path the
// settings msp_url_alpha/msp_url_real, ssl_msp_port and update_url_path_part point at. It refuses
// every request (406, which the program maps to its "key not accepted" result) and records what
// arrived. Its certificate is made with the JDK's keytool on first start; trustInThisJvm() lets the
// program's connections in this JVM trust it, as installing the certificate on a device would.
package com.telteno.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LicenceServerStandIn implements AutoCloseable {
    /** The port of the setting ssl_msp_port. */
    public static final int PORT = 18443;
    private static final String STORE = "target/standin/licence-server.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final SSLContext context;
    /** Request lines ("path?query" and form body) of the requests that arrived. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public LicenceServerStandIn() throws Exception {
        KeyStore keyStore = loadOrCreateKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Lets HTTPS connections opened in this JVM trust this server's certificate. */
    public void trustInThisJvm() {
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static KeyStore loadOrCreateKeyStore() throws Exception {
        File file = new File(STORE);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "licence-server", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "36500", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            if (p.waitFor() != 0 || !file.exists())
                throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        requests.add(exchange.getRequestURI() + " " + new String(body, StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(406, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
