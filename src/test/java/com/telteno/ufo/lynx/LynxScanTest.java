package com.telteno.ufo.lynx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.telteno.standin.ScanCloudServer;
import com.telteno.ufo.Infection;
import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.ScanManagerImpl.ScanResultInternal;
import com.telteno.ufo.UfoTestSupport;
import com.telteno.ufo.cache.ReputationCacheHandler;
import com.telteno.ufo.doorman.ServiceConnectionParameters;
import com.telteno.ufo.scanner.ApkFile;
import com.telteno.ufo.telemetry.FileScanReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

/** How the scan box (ICAP over TLS, with the scan-cloud stand-in's certificate) answers become verdicts. */
@RunWith(RobolectricTestRunner.class)
public class LynxScanTest {
    private ServerSocket box;
    private volatile String answer;
    private Parameters params;
    private ApkFile apk;

    /** Connection parameters pointing at the scripted scan box. */
    static class Parameters extends ServiceConnectionParameters {
        String url;

        Parameters(String url) {
            super(PersistentStorage.getInstance());
            this.url = url;
        }

        @Override public String getServiceUrl(String apiName, String version) { return url; }
        @Override public HashMap getHeaders(String apiName, String version) { return new HashMap(); }
        @Override public HashMap getParams(String apiName, String version) { return new HashMap(); }
        @Override public void cancel() {}
        @Override public void resetCache() {}
    }

    @Before
    public void setUp() throws Exception {
        UfoTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        UfoTestSupport.useContext(app);
        apk = new ApkFile(UfoTestSupport.fixture("good.apk", app.getFilesDir()));
        box = ScanCloudServer.trustInThisJvm().getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!box.isClosed()) {
                try (Socket s = box.accept()) {
                    s.setSoTimeout(5000);
                    InputStream in = s.getInputStream();
                    // request headers, then the zero-length preview chunk: each ends with an empty line
                    int ends = 0, tail = 0, c;
                    while (ends < 2 && (c = in.read()) >= 0) {
                        tail = (tail << 8) | c;
                        if (tail == 0x0d0a0d0a) ends++;
                    }
                    s.getOutputStream().write(answer.getBytes("UTF-8"));
                    s.getOutputStream().flush();
                } catch (Exception ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        params = new Parameters("icap://127.0.0.1:" + box.getLocalPort() + "/av");
    }

    @After
    public void tearDown() throws Exception {
        box.close();
    }

    private ScanResultInternal scan(String reply, Infection infection) throws Exception {
        answer = reply;
        return new LynxScan(params).scanFile(apk, infection, null, false, new FileScanReport(FileScanReport.ScanType.values()[0]), -1);
    }

    @Test
    public void verdictsOfTheScanBox() throws Exception {
        assertEquals(ScanResultInternal.CLEAN, scan("ICAP/1.0 204 No Content\r\n\r\n", new Infection()));

        Infection infection = new Infection();
        assertEquals(ScanResultInternal.INFECTED, scan("ICAP/1.0 200 OK\r\nX-TelteNo-Scan-Result: infected\r\n"
                + "X-TelteNo-Infection-Name: \"Trojan:Android/Box.A\"\r\n\r\n", infection));
        assertEquals("Trojan:Android/Box.A", infection.hash);
        assertEquals(1, infection.status);

        infection = new Infection();
        assertEquals(ScanResultInternal.INFECTED_PUA, scan("ICAP/1.0 200 OK\r\nX-TelteNo-Scan-Result: grayware\r\n\r\n", infection));
        assertEquals(2, infection.status);

        // 200 without a verdict, too large, and the skeleton request
        assertEquals(ScanResultInternal.UNKNOWN, scan("ICAP/1.0 200 OK\r\n\r\n", new Infection()));
        assertEquals(ScanResultInternal.UNKNOWN, scan("ICAP/1.0 413 Too Large\r\n\r\n", new Infection()));
        assertEquals(ScanResultInternal.USE_SKELETON, scan("ICAP/1.0 399 Skeleton\r\n\r\n", new Infection()));
    }

    @Test
    public void verdictWithExpiryIsCached() throws Exception {
        java.text.SimpleDateFormat rfc1123 = new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        rfc1123.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        String tomorrow = rfc1123.format(new java.util.Date(System.currentTimeMillis() + 86400000L));
        scan("ICAP/1.0 204 No Content\r\nExpires: " + tomorrow + "\r\n\r\n", new Infection());
        assertNotNull(ReputationCacheHandler.getInstance(RuntimeEnvironment.getApplication()).findItem(apk.getSha1()));
    }

    @Test
    public void malformedAnswersAndServerErrorsCountAsFailures() throws Exception {
        ReputationCacheHandler cache = ReputationCacheHandler.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(ScanResultInternal.ERROR, scan("HTTP/1.1 200 OK\r\n\r\n", new Infection()));
        assertEquals(ScanResultInternal.ERROR, scan("ICAP/1.0 503 Busy\r\n\r\n", new Infection()));
        assertEquals(2, cache.getCachedScore(apk.getSha1()));
    }

    @Test
    public void serverDownIsAnError() throws Exception {
        box.close();
        assertEquals(ScanResultInternal.ERROR, scan("", new Infection()));
    }
}
