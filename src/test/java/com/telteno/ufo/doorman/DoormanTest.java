package com.telteno.ufo.doorman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telteno.ms.R;
import com.telteno.standin.ScanCloudServer;
import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.UfoTestSupport;
import com.telteno.ufo.scanner.RetryHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

/** The token cache of the doorman client and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class DoormanTest {
    private ScanCloudServer cloud;
    private HttpsServer fake;
    private PersistentStorage storage;

    @Before
    public void setUp() throws Exception {
        UfoTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        UfoTestSupport.useContext(app);
        storage = PersistentStorage.getInstance();
        String[] mapping = app.getResources().getStringArray(R.array.antivirusFileMapping);
        storage.setString("ULSETT_z13", mapping[0]);
        storage.setString("ULSETT_z14", mapping[1]);
        ScanCloudServer.trustInThisJvm();
    }

    @After
    public void tearDown() {
        if (cloud != null) cloud.stop();
        if (fake != null) fake.stop(0);
    }

    private int doormanRequests() {
        return Collections.frequency(cloud.requests, "doorman");
    }

    @Test
    public void tokensAreFetchedOnceAndKeptAcrossInstances() throws Exception {
        cloud = new ScanCloudServer().start();
        ServiceConnectionParameters params = ServiceConnectionParameterFactory.create();

        String orsp = params.getServiceUrl("lorsp", "fr");
        assertTrue(orsp.matches("http://127\\.0\\.0\\.1:\\d+/orsp"));
        assertTrue(params.getServiceUrl("scan", "fso").startsWith("icap://127.0.0.1:"));
        String token = (String) params.getHeaders("lorsp", "fr").get("X-Token");
        assertEquals(1, doormanRequests());

        // stored: a new client uses the same tokens without asking
        ServiceConnectionParameters again = ServiceConnectionParameterFactory.create();
        assertEquals(orsp, again.getServiceUrl("lorsp", "fr"));
        assertEquals(token, again.getHeaders("lorsp", "fr").get("X-Token"));
        assertEquals(1, doormanRequests());

        // a reset (as after a 401 from a service) fetches new ones
        again.resetCache();
        assertTrue(!token.equals(again.getHeaders("lorsp", "fr").get("X-Token")));
        assertEquals(2, doormanRequests());
    }

    @Test
    public void tokensAnswerArrivingInTwoPartsIsReadWhole() throws Exception {
        cloud = new ScanCloudServer().start();
        cloud.doormanSplitPauseMillis = 300;
        ServiceConnectionParameters params = ServiceConnectionParameterFactory.create();
        assertTrue(params.getServiceUrl("lorsp", "fr").matches("http://127\\.0\\.0\\.1:\\d+/orsp"));
        assertTrue(params.getHeaders("lorsp", "fr").get("X-Token") != null);
    }

    @Test
    public void refusedCredentialsMeanNoService() throws Exception {
        cloud = new ScanCloudServer().start();
        storage.setString("ULSETT_z14", "0000000000000000000000000000000000000000");
        try {
            ServiceConnectionParameterFactory.create().getServiceUrl("lorsp", "fr");
            fail();
        } catch (UltralightAuthenticationException expected) {
        }
        assertEquals("{}", storage.getString("ULSETT_z18"));
    }

    @Test
    public void malformedAnswerMeansNoService() throws Exception {
        fake = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), ScanCloudServer.DOORMAN_PORT), 0);
        fake.setHttpsConfigurator(new HttpsConfigurator(ScanCloudServer.trustInThisJvm()));
        fake.createContext("/", ex -> {
            byte[] body = "{\"allowed_apis\":".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        try {
            ServiceConnectionParameterFactory.create().getServiceUrl("scan", "fso");
            fail();
        } catch (UltralightAuthenticationException expected) {
        }
    }

    @Test
    public void serverDownIsANetworkError() throws Exception {
        int[] delays = new RetryHelper().delays;
        int[] saved = delays.clone();
        java.util.Arrays.fill(delays, 1);
        try {
            ServiceConnectionParameterFactory.create().getServiceUrl("lorsp", "fr");
            fail();
        } catch (UltralightAuthNetworkException expected) {
        } finally {
            System.arraycopy(saved, 0, delays, 0, saved.length);
        }
    }
}
