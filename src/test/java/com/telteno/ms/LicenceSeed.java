package com.telteno.ms;

import android.content.Context;

import com.telteno.core.SubscriptionManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Test code only: stores a licence answer the way a successful licence check stores the server's
 * answer (FsmsUpdateInformation.saveInfoXml), with the licence agreement accepted, and lets the
 * subscription manager re-evaluate it as it does after an update. The device's part that the
 * licensed features need comes first: the signed package and the bound scan service.
 */
public final class LicenceSeed {
    private LicenceSeed() {
    }

    public static String inDays(int days) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    public static void store(Context context, ServiceState state, String expires) {
        store(context, state, expires, new Hashtable<String, String>());
    }

    /** As store, with further info XML fields of the answer (e.g. the anti-theft reply URLs). */
    public static void store(Context context, ServiceState state, String expires, Hashtable<String, String> fields) {
        // a licence brings the features up, the scan service and the program's providers among them
        try {
            SignedPackage.install(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Host.provideScanService(RuntimeEnvironment.getApplication());
        Hashtable<String, String> answer = new Hashtable<String, String>(fields);
        answer.put("avupdate_product_license_information_servicestate", Integer.toString(state.ordinal()));
        answer.put("avupdate_product_license_information_ticketnumber", "TEST-SEED-0001");
        answer.put("avupdate_product_license_information_key", "TESTSEEDTESTSEEDTESTSEED0001");
        answer.put("avupdate_product_license_information_servicewarningnotification", "6");
        answer.put("avupdate_product_license_information_servicecriticalwarningnotification", "3");
        answer.put("avupdate_product_subscriptionexpires", expires);
        FsmsUpdateInformation.getInstance(context).saveInfoXml(answer);
        ApplicationSettings.getInstance().acceptLicense();
        ApplicationSettings.getInstance().setLastCheckTime(new Date());
        SubscriptionManager.getInstance().handler.sendEmptyMessage(101);
    }
}
