/*
 * Builds the request URL and the URL-encoded parameter table for each MspMessageType. buildUrl
 * takes the address from productSettings, falls back to FsmsUpdateInformation, and for license
 * requests falls back again to a host, port and path built from resources. buildParams collects
 * per-type values from FsmsUpdateInformation, DeviceInformation, the default locale and
 * application settings, then passes the whole table through encodeParams. Callers must set
 * activationKey, productSettings and apiVersion on the instance before asking for message types
 * that read them.
 */
package com.telteno.updater;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.telteno.antitheft.AntiTheftStatus;
import com.telteno.common.BuildConfiguration;
import com.telteno.common.DeviceInformation;
import com.telteno.common.PackageUtility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.InfoXmlData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

/**
 * Helper class for formatting secure MSP messages for updates
 */
public class MspParamFactory {

    /// Instance of the context
    public Context context = null;
    /**
     * Read only by buildBaseParams. A null or empty value leaves HYDRA_VER out of the parameters.
     */
    private String hydraVersion = "";
    /// key of the currently connected product
    String activationKey = null;
    /// settings for currently connected MSP service (~logged in)
    Hashtable<String, String> productSettings = null;
    /// API version sent with promotion message requests
    String apiVersion = "";

    /**
     * Constructor
     *
     * @param ctx Active context
     */
    public MspParamFactory(Context ctx) {
        // Every build method reads resources and FsmsUpdateInformation through this context.
        this.context = ctx;
    }

    /**
     * Build MSP URL with system defaults for type and state
     * 
     * @param urlType Request type
     * 
     * @return String Complete URL
     */
    public final String buildUrl(MspMessageType urlType) {
        // The default branch appends nothing, so such types yield an empty string.
        StringBuilder url = new StringBuilder("");

        switch (urlType) {

        case mmtActivate:
        case mmtLongKeyActivate:
        case mmtUpdate:
        case mmtActivateKeyAccept:
        case mmtUpdateKeyAccept: // activate, update and key accept URL
        {
            String uri =  null;
            // Both activation types leave uri null here, so they always use the host built from
            // resources.
            if (urlType == MspMessageType.mmtActivate || urlType == MspMessageType.mmtLongKeyActivate) {
                // activation does not have productSettings so use default
                // hardcoded address
            } else {
                // A null productSettings is handled here, and the InfoXml value is used instead.
                uri = productSettings == null ? null : productSettings.get("avupdate_product_license_information_acceptance");

                // An empty string is treated the same as a missing entry.
                if (uri == null || uri.length() == 0) {
                    uri = FsmsUpdateInformation.getInstance(context).getInfoXmlValue(18);
                }
            }

            if (uri != null && uri.length() > 0) {
                // toHttpsUrl forces the https prefix and adds port 443 when none is present.
                url.append(toHttpsUrl(uri));
            } else {
                url.append("https://");

                // choose MSP host by build mode
                if (BuildConfiguration.getInstance().mode == 2) {
                    url.append(context.getString(R.string.msp_url_real));
                } else {
                    url.append(context.getString(R.string.msp_url_alpha));
                }
                url.append(":");
                url.append(Integer.valueOf(context.getResources().getInteger(R.integer.ssl_msp_port)).toString());
                url.append("/");

                url.append(context.getString(R.string.update_url_path_part));
            }
            break;
        }

        case mmtSoftwareDownload:
            // Software download URL
            url.append(productSettings.get("avupdate_product_software_filename"));
            break;

        case mmtPromotionMessage:
            // Custom feeds URL
            url.append(productSettings.get("avupdate_services_promotionmessaging_url"));
            break;

        case mmtAntitheftResponseMessage:
            // Anti-theft response URL
            String uri = productSettings == null ? null : productSettings.get("avupdate_services_anti-theft_response_responseurl");

            // Unlike the reset branch, an empty settings value here also falls back to InfoXml.
            if (uri == null || uri.length() == 0) {
                uri = FsmsUpdateInformation.getInstance(context).getInfoXmlValue(InfoXmlData.InfoXmlKey.SERVICE_AT_RESPONSE_RESPONSE);
            }

            url.append(uri);
            break;

        case mmtRemoteSettingsDownload:
            // Remote settings download URL
            url.append(FsmsUpdateInformation.getInstance(context).getRemoteSettingsDownloadUrl());
            break;

        case mmtRemoteSettingsResponse:
            // POST Remote simple settings response back to server
            url.append(FsmsUpdateInformation.getInstance(context).getRemoteSettingsResponseUrl());
            break;

        case mmtSendGoogleCloudClientId:
            // Register/de-register Google cloud client ID
            url.append(FsmsUpdateInformation.getInstance(context).getGcmRegisterUrl());
            break;

        case mmtAntitheftReset:

            // Anti-theft reset url
            if (productSettings == null) {
                // InfoXml is used only when productSettings is null. When settings exist, their
                // reset URL is used even if it is empty.
                url.append(FsmsUpdateInformation.getInstance(context).getInfoXmlValue(InfoXmlData.InfoXmlKey.SERVICE_AT_RESET_URL));
            } else {
                uri = productSettings.get("avupdate_services_anti-theft_response_reseturl");
                url.append(uri);
            }
            break;

        default:
            break;
        }

        return url.toString();
    }

    /**
     * Build MSP parameters with system defaults for type and state
     * 
     * @param paramType Request type
     * 
     * @return URL encoded parameters
     */
    public final Hashtable<String, String> buildParams(MspMessageType paramType) {
        // Every branch builds a plain table that is then encoded once at the end.
        Hashtable<String, String> newDict = null;

        switch (paramType) {
        case mmtActivate:
        case mmtLongKeyActivate:
        case mmtUpdate:
            newDict = buildBaseParams(paramType);
            break;

        case mmtActivateKeyAccept: // fall through
        case mmtUpdateKeyAccept: {
            newDict = new Hashtable<String, String>();

            // Platform
            newDict.put("PLATFORM", getPlatformString(context));
            // The value for KEY comes from getDownloadUrl: the activate-accept request sends an
            // empty KEY, and the update-accept request sends this value.
            String licenceKey = FsmsUpdateInformation.getInstance(context).getDownloadUrl();

            // Key
            switch (paramType) {
            case mmtActivateKeyAccept:
                newDict.put("KEY", "");
                break;
            case mmtUpdateKeyAccept:
                newDict.put("KEY", licenceKey);
                break;
            default:
                break;
            }

            newDict.put("NEW_KEY", productSettings.get("avupdate_product_license_information_key"));

            // IMEI
            String imei = DeviceInformation.getDeviceIdentifier(context);
            // Hashtable rejects null values with NullPointerException, so a missing IMEI becomes
            // an empty string here. The software-download branch omits the key instead.
            newDict.put("IMEI", imei == null ? "" : imei);
            break;
        }
        case mmtSoftwareDownload:
            newDict = new Hashtable<String, String>();

            // Platform
            newDict.put("PLATFORM", getPlatformString(context));
            newDict.put("KEY", FsmsUpdateInformation.getInstance(context).getDownloadUrl());

            // IMEI
            String imei = DeviceInformation.getDeviceIdentifier(context);
            if (imei != null) {
                newDict.put("IMEI", imei);
            }
            break;

        case mmtPromotionMessage:
            newDict = new Hashtable<String, String>();

            newDict.put("AVS_ID_CODE", FsmsUpdateInformation.getInstance(context).getLicenseKey());

            // API version
            newDict.put("API_VERSION", apiVersion);

            // language settings
            Locale.getDefault();
            String language = "en";

            // Locale.toString yields forms such as "en_US", which go out as both the device and
            // the app language.
            if (Locale.getDefault().toString() != null) {
                language = Locale.getDefault().toString();
            }
            newDict.put("DEV_LANG", language);
            newDict.put("AV_LANG", language);

            break;

        case mmtRemoteSettingsDownload:
            newDict = new Hashtable<String, String>();

            FsmsUpdateInformation fsInfo = FsmsUpdateInformation.getInstance(context);
            // Both values are taken from one FsmsUpdateInformation instance.
            newDict.put("KEY", fsInfo.getDownloadUrl());

            // Id of the settings file on server
            newDict.put("FILE_ID", fsInfo.getRemoteSettingsFileVersion());

            break;

        default:
            // Types without their own parameters get an empty table, which encodes to an empty
            // table.
            newDict = new Hashtable<String, String>();
            break;
        }

        // Any null value put above would already have thrown NullPointerException at put, because
        // Hashtable rejects nulls.
        return encodeParams(newDict);
    }

    /**
     * Encode params with UTF-8
     *
     * @param paramsToEncode Map of params to encode
     * 
     * @return Encoded params in Map
     */
    public static Hashtable<String, String> encodeParams(Hashtable<String, String> paramsToEncode) {
        // Only values are encoded; keys pass through unchanged. For example, "a b/c" becomes
        // "a+b%2Fc".
        try {
            Hashtable<String, String> encodedParams = new Hashtable<String, String>();

            Set<String> keys = paramsToEncode.keySet();
            for (String key : keys) {
                String value = paramsToEncode.get(key);
                encodedParams.put(key, URLEncoder.encode(value, "UTF-8"));
            }
            return encodedParams;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this path is not expected.
            // The checked exception is rethrown without being wrapped.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Build default settings for request
     *
     * @param msgType Request type
     *
     * @return Default settings in Map
     */
    private Hashtable<String, String> buildBaseParams(MspMessageType msgType) {
        // Shared by the activate, long-key activate and update requests; KEY and AVS_ID_CODE vary
        // by type.
        Hashtable<String, String> newDict = new Hashtable<String, String>();

        // Platform
        newDict.put("PLATFORM", getPlatformString(context));

        FsmsUpdateInformation fsmsInfo = FsmsUpdateInformation.getInstance(context);

        String licenseKey4Prod = fsmsInfo.getLicenseKey();
        String downloadUrl4Prod = fsmsInfo.getDownloadUrl();

        // Key
        switch (msgType) {
        case mmtActivate:
            // Plain activation sends an empty KEY and puts activationKey in AVS_ID_CODE. Long-key
            // activation does the reverse, and update sends the download URL and the stored
            // license key.
            newDict.put("KEY", "");
            break;
        case mmtLongKeyActivate:
            newDict.put("KEY", activationKey);
            break;
        case mmtUpdate:
            newDict.put("KEY", downloadUrl4Prod);
            break;
        default:
            break;
        }

        // IMEI
        String id = DeviceInformation.getDeviceIdentifier(context);

        newDict.put("IMEI", id != null ? id : "");

        // AVS_ID_CODE or PREV_AVS_ID
        switch (msgType) {
        case mmtActivate:
            newDict.put("AVS_ID_CODE", activationKey);

            if (licenseKey4Prod != null) {
                // Sent only when a license key is already stored, so the server can link the new
                // activation to the previous one.
                newDict.put("PREV_AVS_ID_CODE", licenseKey4Prod);
            }
            break;
        case mmtLongKeyActivate:
            newDict.put("AVS_ID_CODE", "");
            break;
        case mmtUpdate:
            newDict.put("AVS_ID_CODE", licenseKey4Prod);
            break;
        default:
            break;
        }

        // IMSI
        newDict.put("IMSI", DeviceInformation.getSubscriberId(context) != null ? DeviceInformation.getSubscriberId(context) : "");

        // DEVICE_ID
        if (DeviceInformation.getDeviceModel() != null && !DeviceInformation.getDeviceModel().equals("")) {
            // DEVICE_ID, OS and FIRMW are each omitted when their value is null or empty, not sent
            // as empty strings.
            newDict.put("DEVICE_ID", DeviceInformation.getDeviceModel());
        }

        // OS
        if (DeviceInformation.getReleaseVersion() != null && !DeviceInformation.getReleaseVersion().equals("")) {
            newDict.put("OS", DeviceInformation.getReleaseVersion());
        }

        // Firmware
        String fw = DeviceInformation.getBuildId();
        if (fw != null && !fw.equals("")) {
            newDict.put("FIRMW", fw);
        }

        // Language
        String language = "en";
        if (Locale.getDefault().toString() != null) {
            language = Locale.getDefault().toString();
        }

        newDict.put("DEV_LANG", language);
        newDict.put("AV_LANG", language);

        // version
        newDict.put("AV_VER", PackageUtility.getVersionName(context));

        String hydraver = hydraVersion;
        if (hydraver != null && !hydraver.equals("")) {
            newDict.put("HYDRA_VER", hydraver);
        }

        try {
            // A missing is_pad_flavor resource throws Resources.NotFoundException, and CLIENT_TYPE
            // is then left out rather than the request failing.
            boolean isPadFlavor = BuildConfiguration.getInstance().resources.getBoolean(R.bool.is_pad_flavor);
            String clientType = isPadFlavor ? context.getString(R.string.msp_pad_client_value) : context.getString(R.string.msp_phone_client_value);
            newDict.put("CLIENT_TYPE", clientType);
        } catch (Resources.NotFoundException ex) {
            // Resource missing: client type is left out
        }

        // Store email address
        String emailAddress = ApplicationSettings.getInstance().getSetting(ApplicationSettings.Key.EMAIL_ADDRESS);
        // Sent only when an address is stored.
        if (emailAddress != null) {
            newDict.put("EMAIL_ADDRESS", emailAddress);
        }

        // AT_STATUS
        newDict.put("AT_STATUS", AntiTheftStatus.getStatusCode(context));

        return newDict;
    }

    /**
     * Add https prefix to URL and add port 443 if no port is given
     *
     * @param url URL to process
     * 
     * @return URL processed
     */
    private static String toHttpsUrl(final String url) {
        String ret = "";
        String unwantedPart = "https://";
        String urlWOProtocol = url.replace(unwantedPart, "");

        // Any colon counts as an explicit port, even one in the path.
        if (urlWOProtocol.indexOf(':') == -1) {

            if (urlWOProtocol.indexOf('/') == -1) {
                ret = unwantedPart + urlWOProtocol + ":443";
            } else {
                ret = unwantedPart + urlWOProtocol.replaceFirst("/", ":443/");
            }

        } else {
            ret = unwantedPart + urlWOProtocol;
        }
        return ret;
    }

    /**
     * Create platform string
     *
     * @param ctx Active context
     * 
     * @return Platform string
     */
    private static String getPlatformString(Context ctx) {
      String branding = ctx.getString(R.string.product_key);
      // Joins the platform prefix, the SDK level, the SDK suffix and the product key in that
      // order, with no separators added.
      return ctx.getString(R.string.platform_android) + Build.VERSION.SDK_INT + ctx.getString(R.string.platform_android_sdk) + branding;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the checked exception leaves the method
        // undeclared. The RuntimeException return type lets callers write throw at the call site.
        throw (T) thrown;
    }
}
