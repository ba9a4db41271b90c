package com.telteno.updater;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Process;

import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.UnpaidBillingService;
import com.telteno.ufo.UltralightService;

import com.telteno.ms.LicenceSeed;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.updater.UpdaterManagerClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.Hashtable;

/** Test code only: seeds what a successful licence answer leaves in the updater. */
public final class UpdaterTestAccess {
    public interface Result {
        void on(int result);
    }

    private UpdaterTestAccess() {
    }

    /**
     * The device as these tests need it: the program's package carries a signing certificate (as
     * every installed package does; the program's secured providers check it), and the scan
     * service stays unbound (it is not part of these jobs); the store's billing service is the
     * unpaid stand-in.
     */
    public static UnpaidBillingService prepareDevice(Application app) throws Exception {
        File keys = new File("target/standin/device-signing.p12");
        if (!keys.exists()) {
            keys.getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            java.lang.Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "36500", "-dname", "CN=Security test build", "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", "standin").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, "standin".toCharArray());
        }
        byte[] certificate = keyStore.getCertificate("device").getEncoded();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UltralightService.class));
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        UnpaidBillingService store = new UnpaidBillingService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /**
     * Stores a valid licence whose answer names a promotion feed (version and URL), as the
     * updater keeps it after a successful check: the version in the stored state, the answer in
     * its protocol parameters.
     */
    public static void rememberPromotionFeed(Context context, String version, String url) throws Exception {
        Hashtable<String, String> answer = new Hashtable<String, String>();
        answer.put("avupdate_product_license_information_servicestate", Integer.toString(ServiceState.Valid.ordinal()));
        answer.put("avupdate_product_license_information_ticketnumber", "TEST-SEED-0001");
        answer.put("avupdate_product_license_information_key", "TESTSEEDTESTSEEDTESTSEED0001");
        answer.put("avupdate_product_subscriptionexpires", LicenceSeed.inDays(200));
        answer.put("avupdate_services_promotionmessaging_version", version);
        answer.put("avupdate_services_promotionmessaging_url", url);
        FsmsUpdateInformation.getInstance(context).saveInfoXml(answer);
        Field helper = UpdateManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        ((UpdateManagerHelper) helper.get(UpdateManager.getInstance())).protocol.paramFactory.productSettings = answer;
    }

    /** Hears the updater's promotion step result (it reports through onUpdateFailed). */
    public static void listen(final Result result) {
        UpdaterManagerClient.getInstance().addListener(new IUpdateManagerListener() {
            @Override public void onUpdateInfoReceived(int r, UpdateInfoParameters info) { }
            @Override public void onUpdateFinished(int r) { }
            @Override public void onUpdateFailed(int r) { result.on(r); }
            @Override public void onUpdateStarted(int r) { }
            @Override public void onUpdateProgress(UpdateProgressInfo info) { }
        });
    }
}
