/*
 * Manages this app's GCM registration in one of two modes, chosen by the
 * utilize_google_play_services resource flag: the Play Services client or the older GCMRegistrar
 * helper library. A lazily created singleton holds the application and, only in Play Services
 * mode, a single-thread executor for blocking registration calls. register starts a registration,
 * and the resulting id reaches registerOnServer either from the executor task or from
 * GcmIntentServiceNormal.onRegistered. registerOnServer stores the id with the current version
 * name in ApplicationSettings and reports it to the portal. isRegistered and getGcmState read that
 * stored state back, and clearRegistration wipes it.
 */
package com.telteno.gcm;

import android.content.Context;

import com.telteno.common.BuildConfiguration;
import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.updater.MspMessageType;
import com.telteno.updater.MspParamFactory;
import com.telteno.updater.MspProtocol;
import com.telteno.updater.MspRequest;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GcmHelper {

    private static GcmHelper instance = null;

    public final MobileSecurityApplication application;
    /**
     * Sampled once at construction, so later changes in availability are not reflected here,
     * unlike the static isGcmAvailable.
     */
    public final boolean gcmAvailable;
    /**
     * Non-null exactly when the Play Services flag is set, which is the only case where register
     * uses it; its single thread runs registrations one after another.
     */
    public final ExecutorService executor;

    public static String getSenderId(Context context) {
        return FsmsUpdateInformation.getInstance(context).getGcmSenderId();
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized GcmHelper getInstance() {
        if (instance == null) {
            instance = new GcmHelper();
        }
        return instance;
    }

    private GcmHelper() {
        application = MobileSecurityApplication.getInstance();
        gcmAvailable = isGcmAvailable(application);
        if (application.getResources().getBoolean(R.bool.utilize_google_play_services)) {
            executor = Executors.newSingleThreadExecutor();
        } else {
            executor = null;
        }
    }

    /**
     * In Play Services mode a status of 0 (success) means available; otherwise checkDevice throws
     * UnsupportedOperationException on a device without GCM support, which maps to false.
     */
    public static boolean isGcmAvailable(Context context) {
        if (context.getResources().getBoolean(R.bool.utilize_google_play_services)) {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            return status == 0;
        }
        // Google Play Services not used, fall back to the GCM helper library
        try {
            GCMRegistrar.checkDevice(context);
            return true;
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    public static boolean usesGooglePlayServices(Context context) {
        return context.getResources().getBoolean(R.bool.utilize_google_play_services);
    }

    /**
     * Packs three flags into bits: 4 if GCM is available, 2 if the build configuration has GCM
     * registration, and 1 if a non-empty registration id is stored. For example, available with a
     * stored id but no build registration gives 4|1 = 5.
     */
    public static int getGcmState() {
        int ret = 0;
        if (isGcmAvailable(MobileSecurityApplication.getInstance())) {
            ret |= 4;
        }
        if (BuildConfiguration.getInstance().hasGcmRegistration()) {
            ret |= 2;
        }
        final String registrationKey = ApplicationSettings.getInstance().getGcmRegistrationId();
        if (registrationKey != null && registrationKey.length() > 0) {
            ret |= 1;
        }
        return ret;
    }

    public static void clearRegistration() {
        ApplicationSettings.getInstance().setGcmRegistrationId(null);
        ApplicationSettings.getInstance().setGcmRegisteredVersion(null);
    }

    /**
     * Stores the GCM registration and notifies the Ms Portal server of the
     * new registration key.
     *
     * @param registrationKey the new key/id of client, it is null if not registered in GCM
     * @return true if the registration key and the version were stored
     */
    public final boolean registerOnServer(String registrationKey) {
        // The version name is stored alongside the id so isRegistered can detect an app update and
        // force a new registration.
        String currentCumulativeVersionName = PackageUtility.getCumulativeVersionName(this.application);
        boolean registeredIdSet = ApplicationSettings.getInstance().setGcmRegistrationId(registrationKey);
        boolean registeredVersionSet = ApplicationSettings.getInstance().setGcmRegisteredVersion(currentCumulativeVersionName);
        boolean ret = registeredIdSet && registeredVersionSet;
        // Id and version are kept as a pair: if either write fails, both are cleared, so
        // isRegistered cannot match a half-written state.
        if (!ret) {
            ApplicationSettings.getInstance().setGcmRegistrationId(null);
            ApplicationSettings.getInstance().setGcmRegisteredVersion(null);
        }

        // register on Ms Portal server
        MobileSecurityApplication app = this.application;
        // A null or empty key skips the portal call, so only local state changes.
        if (registrationKey != null && registrationKey.length() > 0) {
            InputStream is = null;
            try {
                final MspProtocol mspProtocol = new MspProtocol(app);
                String requestUrl = mspProtocol.paramFactory.buildUrl(MspMessageType.mmtSendGoogleCloudClientId);
                Hashtable<String, String> parameters = new Hashtable<String, String>();
                // The request is a GET whose parameters are encoded and appended to the
                // message-type URL; KEY carries the download URL from FsmsUpdateInformation.
                parameters.put("KEY", FsmsUpdateInformation.getInstance(mspProtocol.paramFactory.context).getDownloadUrl());
                if (registrationKey == null) {
                    parameters.put("TYPE", "GCMUNREGISTER");
                } else {
                    parameters.put("TYPE", "GCMREGISTER");
                    parameters.put("REGISTRATION_KEY", registrationKey);
                }
                Hashtable<String, String> parameterString = MspParamFactory.encodeParams(parameters);
                String fullUrl = MspProtocol.appendParams(requestUrl, parameterString);

                // The response content is never read; the stream is only opened to complete the
                // request and is closed in finally.
                URL url = new URL(fullUrl);
                is = mspProtocol.getResponseStream(MspRequest.openAndConnectGet(url));
                return ret;
            } catch (IOException e) {
                // ignored, the result only reflects the stored registration
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return ret;
    }

    /**
     * True only when a non-empty id is stored and its stored version name equals the current one;
     * a version change after an update, or no stored version, gives false.
     */
    public static boolean isRegistered(MobileSecurityApplication application) {
        String registeredId = ApplicationSettings.getInstance().getGcmRegistrationId();
        String registeredVersionName = ApplicationSettings.getInstance().getGcmRegisteredVersion();
        String cumulativeVersionName = PackageUtility.getCumulativeVersionName(application);
        return registeredId != null && registeredId.length() > 0 && cumulativeVersionName.equals(registeredVersionName);
    }

    /**
     * Gets registration id response from GCM server and notifies server.
     */
    public final void register(MobileSecurityApplication application) {
        if (!application.getResources().getBoolean(R.bool.utilize_google_play_services)) {
            // call to GCMRegistrar instead let GcmIntentServiceNormal to handle
            String senderId = getSenderId(application);
            GCMRegistrar.register(application, senderId);
            return;
        }
        // In Play Services mode gcm.register blocks on the network, so it runs on the executor; an
        // IOException drops the attempt and leaves stored state untouched.
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(application);
        final MobileSecurityApplication app = application;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String senderId = getSenderId(app);
                    String newRegId = gcm.register(senderId);
                    // Runs on the executor thread, which is why registerOnServer can make its
                    // portal call synchronously.
                    registerOnServer(newRegId);
                } catch (IOException e) {
                    return;
                }
            }
        });

    }


}
