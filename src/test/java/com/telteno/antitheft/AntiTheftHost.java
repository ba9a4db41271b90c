package com.telteno.antitheft;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.KeyguardManager;
import android.location.Location;
import android.location.LocationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver;
import com.telteno.common.Base64LikeCoder;
import com.telteno.common.Hmac;
import com.telteno.ms.Host;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.servers.AntiTheftReplyServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The device's part in anti-theft tests: a phone with a SIM, SMS arriving as the radio delivers
 * them, started services run as the system runs them; and the state a user leaves after setting
 * anti-theft up behind a seeded licence (security code, device administrator, switch on). As a
 * test rule it stops its reply server after the test.
 */
final class AntiTheftHost extends ExternalResource {
    static final String CODE = "1234";
    static final String OWNER = "+4915112345678";
    static final String TRUSTED = "+4917000000001";
    /** A self-signed test certificate (DER, base64). */
    private static final String SIGNER = "MIIBRTCB66ADAgECAghM/1eXtplaXTAKBggqhkjOPQQDAjAWMRQwEgYDVQQDEwtUZXN0IFNpZ25lcjAgFw0yNjEyMTYwMjMwMDhaGA8y"
            + "MTI2MTEyMjAyMzAwOFowFjEUMBIGA1UEAxMLVGVzdCBTaWduZXIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASFWaULPklRIvs9eaiJ6ZHM8RPB+G6xQEuW"
            + "MuGhNCp/md+DMdptTW0l5Fsn3eZxT4o2xFsBJYtThaAX/WH+vrkOoyEwHzAdBgNVHQ4EFgQUmTsYVUXGWUmNroXIwAkS5hnCMXswCgYIKoZIzj0EAwIDSQAw"
            + "RgIhAN1QiqVE5QjUQi1VrrQmh3ScTeyiwe8paiZWTwgy4ZSHAiEAwDIyAEbRhPDyL56k3hiQyVR0nceReORgR3tE1DZ8PM0=";

    final MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
    AntiTheftReplyServer server;
    final List<Intent> started = new ArrayList<Intent>();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;
    final KeyguardManager keyguard;
    final ShadowDevicePolicyManager policy;
    final ShadowSmsManager sms;
    private ShadowSmsManager.TextMultipartParams reportedSms;

    AntiTheftHost() {
        keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        policy = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
        sms = shadowOf(SmsManager.getDefault());
    }

    @Override
    protected void before() throws IOException {
        server = new AntiTheftReplyServer();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // the installed program is signed (its own providers check the caller's certificate)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(Base64.decode(SIGNER, Base64.DEFAULT)) };
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        // the radio's SMS service
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        // the scan service the program binds
        Host.provideScanService(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A valid licence whose anti-theft replies go to the stand-in. */
    AntiTheftHost licensed() {
        Hashtable<String, String> urls = new Hashtable<String, String>();
        urls.put("avupdate_product_license_information_actnbr", "+4900001");
        urls.put("avupdate_services_anti-theft_response_keyword", "ATR");
        urls.put("avupdate_services_anti-theft_response_responseurl", server.url("/at/reply"));
        urls.put("avupdate_services_anti-theft_response_reseturl", server.url("/at/reset"));
        LicenceSeed.store(app, ServiceState.Valid, LicenceSeed.inDays(300), urls);
        return this;
    }

    /** The licence, and anti-theft set up and on. */
    AntiTheftHost armed() throws Exception {
        licensed();
        FSMSPasswordUtility.changePassword(null, CODE);
        policy.setActiveAdmin(new ComponentName(app, OnDeviceAdminActionReceiver.class));
        // the owner's screen lock PIN
        policy.setActivePasswordSufficient(true);
        AntiTheft.getInstance().getSettings().setEnabled(true);
        settle();
        // the process start, now with the stored state
        app.onCreate();
        settle();
        return this;
    }

    /** The admin command form KW#id#hmac, signed with the licence key of the stored licence. */
    String adminCommand(String keyword, String id) {
        String key = FsmsUpdateInformation.getInstance(app).getDownloadUrl();
        String signed = keyword + "#" + id + "#";
        return signed + Base64LikeCoder.encode(Hmac.computeHmac(Base64LikeCoder.decodeBytes(key), signed.getBytes()));
    }

    void receiveSms(String from, String body) throws Exception {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { deliverPdu(from, body) });
        intent.putExtra("format", "3gpp");
        app.sendOrderedBroadcast(intent, null);
        settle();
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    static byte[] deliverPdu(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write((high << 4) | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[] { 0x62, 0x21, 0x61, 0x10, 0x00, 0x00, 0x00 });
        byte[] text = body.getBytes("UTF-16BE");
        pdu.write(text.length);
        pdu.write(text);
        return pdu.toByteArray();
    }

    /** Runs the anti-theft services the program started, one instance per service class. */
    void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!name.startsWith("com.telteno.antitheft.") && !name.startsWith("com.telteno.ms.antitheft."))
                continue;
            started.add(intent);
            Service service = services.get(name);
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(type, intent).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * The system delivering a broadcast to a receiver the manifest declares disabled, which the
     * program has enabled by now (Robolectric registers only receivers enabled at install).
     */
    boolean deliverToEnabledReceiver(Class<? extends BroadcastReceiver> type, Intent intent) throws Exception {
        if (app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, type))
                != PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
            return false;
        type.newInstance().onReceive(app, intent);
        settle();
        return true;
    }

    /** The system restarting a sticky service after its process was killed. */
    void restartSticky(Class<? extends Service> type) {
        Service old = services.remove(type.getName());
        if (old != null)
            old.onDestroy();
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        service.onStartCommand(null, Service.START_FLAG_REDELIVERY, ++startId);
    }

    /** The radio reporting each sent SMS part as sent. */
    private void reportSentSms() throws Exception {
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        if (sent != null && sent != reportedSms) {
            reportedSms = sent;
            for (PendingIntent part : sent.getSentIntents())
                part.send(app, Activity.RESULT_OK, null);
        }
    }

    void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            reportSentSms();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the program's threads and the main looper run until the condition holds (at most 10 s). */
    boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.call())
                return true;
            settle();
        }
        return condition.call();
    }

    @Override
    protected void after() {
        server.stop();
    }

    Callable<Boolean> smsSentTo(final String number) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sms.getLastSentMultipartTextMessageParams() != null
                        && number.equals(sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
            }
        };
    }

    String lastSmsText() {
        StringBuilder text = new StringBuilder();
        for (String part : sms.getLastSentMultipartTextMessageParams().getParts())
            text.append(part);
        return text.toString();
    }

    Callable<Boolean> locked() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return keyguard.isKeyguardLocked();
            }
        };
    }

    Callable<Boolean> wiped() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return policy.getWipeCalledTimes() == 1;
            }
        };
    }

    Callable<Boolean> alarmStarted(final int repetitions) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent started : started)
                    if (SoundAlarmService.class.getName().equals(started.getComponent().getClassName())
                            && started.getIntExtra("com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", 0) == repetitions)
                        return true;
                return false;
            }
        };
    }

    Callable<Boolean> repliesReceived(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests().size() >= count;
            }
        };
    }

    /** The phone's position as GPS reports it, until done holds. */
    void reportPosition(Callable<Boolean> done) throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setAccuracy(10);
        for (int i = 0; i < 200 && !done.call(); i++) {
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
            settle();
        }
    }

    String reply(int index) {
        return server.requests().get(index).fields.get("MESSAGE");
    }
}
