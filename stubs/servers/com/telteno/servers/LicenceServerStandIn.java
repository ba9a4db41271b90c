// Stands in for the licence and update server (MSP): HTTPS on 127.0.0.1 at the port and path the
// settings msp_url_alpha/msp_url_real, ssl_msp_port and update_url_path_part point at. It refuses
// every request (406, which the program maps to its "key not accepted" result) and records what
// arrived. Its certificate is made with the JDK's keytool on first start; trustInThisJvm() lets the
// program's connections in this JVM trust it, as installing the certificate on a device would.
package com.telteno.servers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class LicenceServerStandIn implements AutoCloseable {
    /** The port of the setting ssl_msp_port. */
    public static final int PORT = 18443;
    private static final String STORE = "target/standin/licence-server.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final SSLServerSocket server;
    private final SSLContext context;
    private final Thread acceptor;
    /** Request lines ("path?query" and form body) of the requests that arrived. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public LicenceServerStandIn() throws Exception {
        context = context(loadOrCreateKeyStore(STORE, "ip:127.0.0.1"));
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        acceptor = new Thread(this::serve, "licence-server-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Lets HTTPS connections opened in this JVM trust this server's certificate. */
    public void trustInThisJvm() {
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** A TLS context that serves with the key of keyStore and trusts its certificate. */
    public static SSLContext context(KeyStore keyStore) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * The PKCS12 store at path (password "standin"), made with keytool on first use: one key with a
     * certificate for CN=127.0.0.1 and the subject alternative names given (keytool's SAN form).
     */
    public static KeyStore loadOrCreateKeyStore(String path, String names) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "36500", "-dname", "CN=127.0.0.1", "-ext", "SAN=" + names,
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

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                handle(socket);
            } catch (IOException e) {
                // a closed server or a broken connection: the next one is served
            }
        }
    }

    /** Reads one HTTP request (request line, headers, body) and refuses it. */
    private void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null)
            return;
        int length = 0;
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            if (header.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(header.substring(15).trim());
        }
        char[] body = new char[length];
        int read = 0;
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0)
                break;
            read += n;
        }
        String[] parts = requestLine.split(" ");
        requests.add((parts.length > 1 ? parts[1] : requestLine) + " " + new String(body, 0, read));
        OutputStream out = socket.getOutputStream();
        out.write("HTTP/1.1 406 Not Acceptable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Override
    public void close() {
        try {
            server.close();
            acceptor.join(2000);
        } catch (IOException | InterruptedException e) {
            // closing anyway
        }
    }
}
