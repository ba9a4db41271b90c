package com.telteno.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.updater.ExtUpdateService;
import com.telteno.ms.updater.IExtUpdateCallback;
import com.telteno.ms.updater.UpdaterManagerClient;
import com.telteno.servers.LicenceServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The licence/update check against the server: the periodic alarm and the external update
 * service run UpdaterService, the stand-in refuses, and each refusal status becomes the result
 * (and user message) that the updater maps it to.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private LicenceServerStandIn licenceServer;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        licenceServer = new LicenceServerStandIn();
        licenceServer.trustInThisJvm();
        UpdaterTestAccess.prepareDevice(RuntimeEnvironment.getApplication());
        LicenceSeed.store(app, ServiceState.Valid, LicenceSeed.inDays(200));
        Screens.settle();
    }

    @After
    public void tearDown() {
        licenceServer.close();
    }

    /** Runs the UpdaterService start the intent asks for and waits until it has stopped. */
    private void runUpdater(Intent intent) throws Exception {
        Robolectric.buildService(UpdaterService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !UpdaterManagerClient.getInstance().acquireToken(this); i++) {
            Screens.settle();
        }
        UpdaterManagerClient.getInstance().releaseToken(this);
    }

    @Test
    public void periodicAlarmAndExternalServiceCheckTheLicenceAndMeetTheRefusal() throws Exception {
        UpdateScheduler scheduler = UpdateScheduler.getSubscriptionCheckScheduler();
        assertTrue(scheduler.scheduleUpdate(scheduler.getDelayMillis()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        alarms.getScheduledAlarms().clear();

        runUpdater(fired);

        assertEquals(1, licenceServer.requests.size());
        assertTrue(licenceServer.requests.get(0), licenceServer.requests.get(0).startsWith("/msp/update?"));
        assertTrue(licenceServer.requests.get(0).contains("AVS_ID_CODE=TEST-SEED-0001"));
        // 406 (key not accepted): the next check is armed again and the stored licence stays
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull(next);
        assertEquals(UpdaterService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // the refusal resets the program to not activated
        assertEquals(ServiceState.Undefined, com.telteno.core.SubscriptionManager.getInstance().getServiceState());

        // the external update service runs the same check for a bound caller and reports the result
        LicenceSeed.store(app, ServiceState.Valid, LicenceSeed.inDays(200));
        Screens.settle();
        final List<Integer> results = new ArrayList<Integer>();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        IBinder binder = Robolectric.buildService(ExtUpdateService.class).create().get().onBind(new Intent());
        IExtUpdateCallback.Stub callback = new IExtUpdateCallback.Stub() {
            @Override public void onFinished(int result) {
                results.add(result);
            }

            @Override public IBinder asBinder() {
                return this;
            }
        };
        // a client's register call, as it arrives through the binder
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.telteno.ms.updater.IExtUpdateManager");
        data.writeStrongBinder(callback);
        assertTrue(binder.transact(1, data, Parcel.obtain(), 0));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(new ComponentName(app, UpdaterService.class), started.getComponent());

        runUpdater(started);

        assertEquals("[-23]", results.toString());
    }

    /** Answers every request with one status, under the stand-in's certificate. */
    private static HttpsServer answering(final int status) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/standin/licence-server.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The result the update info request ends with. */
    private static int check() throws Exception {
        final int[] result = {0};
        IUpdateManagerListener listener = new IUpdateManagerListener() {
            @Override public void onUpdateInfoReceived(int r, UpdateInfoParameters info) { result[0] = r; }
            @Override public void onUpdateFinished(int r) { }
            @Override public void onUpdateFailed(int r) { }
            @Override public void onUpdateStarted(int r) { }
            @Override public void onUpdateProgress(UpdateProgressInfo info) { }
        };
        UpdaterManagerClient client = UpdaterManagerClient.getInstance();
        client.addListener(listener);
        UpdaterManagerClient.requestUpdate(null, false);
        for (int i = 0; i < 200 && result[0] == 0; i++) {
            Screens.settle();
        }
        client.removeListener(listener);
        return result[0];
    }

    /** Test code only: the licence state a successful check stores, naming the acceptance server. */
    private void seedWithAcceptance(String url) {
        Hashtable<String, String> answer = new Hashtable<String, String>();
        answer.put("avupdate_product_license_information_servicestate", Integer.toString(ServiceState.Valid.ordinal()));
        answer.put("avupdate_product_license_information_ticketnumber", "TEST-SEED-0001");
        answer.put("avupdate_product_license_information_key", "TESTSEEDTESTSEEDTESTSEED0001");
        answer.put("avupdate_product_license_information_acceptance", url);
        answer.put("avupdate_product_subscriptionexpires", LicenceSeed.inDays(200));
        FsmsUpdateInformation.getInstance(app).saveInfoXml(answer);
    }

    @Test
    public void eachAnswerStatusMapsToItsResultAndMessage() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        int[][] cases = {{401, -20}, {402, -21}, {403, -22}, {404, -25}, {406, -23}, {503, -24}, {500, -25}};
        int[] messages = {R.string.update_err_m20, R.string.update_err_subscription, R.string.update_err_m22, R.string.update_err_connection,
                R.string.update_err_m20, R.string.update_err_default, R.string.update_err_connection};
        for (int i = 0; i < cases.length; i++) {
            HttpsServer server = answering(cases[i][0]);
            try {
                // the stored licence names the server that takes the update check
                seedWithAcceptance("https://127.0.0.1:" + server.getAddress().getPort() + "/accept");
                int result = check();
                assertEquals("status " + cases[i][0], cases[i][1], result);
                assertEquals("status " + cases[i][0], activity.getString(messages[i]), UpdaterResult.getErrorMessage(result, activity));
            } finally {
                server.stop(0);
            }
        }
        assertEquals(0, licenceServer.requests.size());
    }
}
