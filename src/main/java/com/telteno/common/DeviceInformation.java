package com.telteno.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for device identity, telephony, build and package details. Every method reads
 * live system state on each call and caches nothing.
 */
public final class DeviceInformation {
    /**
     * Returns the IMSI or null. A missing telephony service surfaces as a NullPointerException
     * here and is mapped to null.
     */
    public static String getSubscriberId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getSubscriberId();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Returns the MAC as 12 upper-case hex digits, or null. A WifiManager value that does not
     * reduce to exactly 12 digits is dropped and the network interfaces are scanned instead. That
     * fallback result is not length-checked.
     */
    private static String getWifiMacAddress(Context context) {
        String wifiMac = null;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            wifiMac = wm.getConnectionInfo().getMacAddress();

            if (wifiMac != null) {
                // Separators and any other non-hex characters are stripped, e.g.
                // "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
                wifiMac = wifiMac.replaceAll("[^0123456789ABCDEFabcdef]", "").toUpperCase(Locale.US);
                if (wifiMac.length() != 12)
                    wifiMac = null;
            }
        }

        if (wifiMac == null || wifiMac.length() <= 0) {
            wifiMac = DeviceInformation.getInterfaceMacAddress();

            // An interface reporting an empty hardware address yields "", which is normalized to
            // null here.
            if (wifiMac == null || wifiMac.length() <= 0)
                wifiMac = null;
        }

        return wifiMac;
    }

    /**
     * getHardwareAddress is looked up by reflection. Without it, every interface goes to the sysfs
     * path. The first interface returning a non-null address wins, even if that address is an
     * empty array.
     */
    private static String getInterfaceMacAddress() {
        Method getMacMethod = null;
        try {
            getMacMethod = NetworkInterface.class.getMethod("getHardwareAddress");
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // fetch hardware address via NetworkInterface
        // exclude virtual and loopback interfaces
        List<NetworkInterface> hwIfaces = getActiveNetworkInterfaces();

        // Null means interface enumeration failed, and sysfs is not tried either.
        if (hwIfaces == null) {
            return null;
        }

        if (getMacMethod != null) {
            for (NetworkInterface iface : hwIfaces) {
                try {
                    Object ha = getMacMethod.invoke(iface);
                    if ( ha != null ) {
                        String hwaddress = "";
                        final int len = Array.getLength(ha);
                        for(int i = 0; i < len; i++) {
                            // Bytes are concatenated in order with no separator.
                            hwaddress += HexUtil.toHex(Array.getByte(ha, i));
                        }
                        return hwaddress;
                    } else {
                        continue;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only if reflection is unavailable or every interface returned null or threw.
        for (NetworkInterface iface : hwIfaces) {
            // fetch hardware address via sysfs
            String mac = DeviceInformation.getMacFromSysfs(iface);
            if ( mac != null && mac.length() > 0 ) {
                return mac;
            }
        }

        // didn't find anything
        return null;
    }

    /**
     * This returns IMEI (GSM phones), MEID (CDMA/EVDO phones) or null.
     * A string return value derived from either IMEI or MEID means reliable device id.
     * Null return value must lead to MAC address usage as fallback method.
     * @param context
     * @return A string derived from IMEI or MEID or null on error.
     */
    private static String getPhoneDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();

        String phoneDevId = null;
        switch (phoneType)
        {
            // A device without a radio may still report an id. It is accepted in any pseudo-id,
            // ESN or MEID form, or as a 15/16-digit IMEI.
            case TelephonyManager.PHONE_TYPE_NONE:
                String devId = tm.getDeviceId();
                if( devId == null ) {
                    // Could not get device id, try a system property.
                    devId = SystemProperties.get("ro.gsm.imei", null);
                }
                if ( devId != null ) {
                    if ( isValidDeviceIdFormat(devId) ) {
                        // This is valid imei or meid.
                        phoneDevId = devId;
                    }
                    else if ( isValidImei(devId) ) {
                        phoneDevId = devId;
                    }
                }
                break;

            // GSM ids must pass isValidImei, including the check digit when there are 15 digits.
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneDevId = getImei(tm);
                break;

            // CDMA ids accept the 8, 11 or 14 character forms and are returned upper-cased.
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneDevId = getMeid(tm);
                break;

            default:
                break;
        }
        return phoneDevId;
    }

    /**
     * Get unique device identifier. This ensures that unique device id is provided
     * in all supported Android versions.
     * @param context
     * @return device id string
     */
    public static String getDeviceIdentifier(Context context) {
        // The source order decides which id a device reports, so reordering changes existing ids.
        // From API 23 ANDROID_ID comes first. Below that it is IMEI/MEID, then MAC, then
        // ANDROID_ID as the last resort.
        String devId = null;

        // Android ID is device & user specific unique identifier
        // but it is reset on factory reset.
        if ( DeviceInformation.getSdkVersion() >= 23 ) {
            devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if ( devId == null ) {
            // phoneDevId is either IMEI or MEID (reliable ids), or null.
            devId = DeviceInformation.getPhoneDeviceId(context);
        }

        if ( devId == null ) {
            // Not reliable but better than nothing
            devId = DeviceInformation.getWifiMacAddress(context);
        }

        // On API 23+ this re-reads ANDROID_ID only when the first read returned null.
        if ( devId == null ) {
            // Not reliable but better than nothing
            // Probably very rare situation.
            devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return devId;
    }

    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBuildId() {
        return Build.ID;
    }

    public static String getDeviceModel() {
        // Spaces become underscores, e.g. "Galaxy Nexus" becomes "Galaxy_Nexus". isGalaxyS2
        // compares against this form.
        return Build.MODEL.replace(' ', '_');
    }

    public static String getMobileCountryCode(ContextWrapper context) {
        String mcc;
        final String subscriberId = DeviceInformation.getSubscriberId(context);

        // Assumes at least 3 characters, since a shorter non-empty id throws. Example:
        // "310260123456789" gives MCC "310".
        if( subscriberId == null || subscriberId.length() == 0 ) {
            mcc = null;
        }
        else {
            // IMSI is consist of MCC (3 digit) + MNC (2 digit) + MSIN
            mcc = subscriberId.substring(0, 3);
        }

        return mcc;
    }

    public static String getMobileNetworkCode(ContextWrapper context) {
        String mnc;
        final String subscriberId = DeviceInformation.getSubscriberId(context);

        // Assumes at least 5 characters. Exactly two digits are taken, e.g. "310260123456789"
        // gives "26".
        if( subscriberId == null || subscriberId.length() == 0 ) {
            mnc = null;
        }
        else {
            // IMSI is consist of MCC (3 digit) + MNC (2 digit) + MSIN
            mnc = subscriberId.substring(3, 5);
        }

        return mnc;
    }

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * True only for exactly 11 decimal digits, 8 hex digits or 14 hex digits. Null and every other
     * length give false.
     */
    private static boolean isValidDeviceIdFormat(String id) {
        if (id == null) {
            return false;
        }

        switch (id.length()) {
            case 11: {
                // 11-digit decimal pseudo id.
                return id.matches("[0-9]{11}");
            }
            case 8: {
                /* 8-digit hexadecimal code is known as the Pseudo-ESN (derived from the MEID) and can be decimalized. */
                /* ESN(DECIMAL) can be computed as follows: */
                /* 8-digit HEX -> 3-digit DECIMAL + 8-digit DECIMAL */
                return id.matches("[0-9a-fA-F]{8}");
            }
            case 14: {
                // This is MEID, lets verify format.
                return id.matches("[0-9a-fA-F]{14}");
            }
            default:
                return false;
        }
    }

    /**
     * Accepts only 15 or 16 decimal digits. Only the 15-digit form is check-digit verified; 16
     * digits pass on format alone.
     */
    private static boolean isValidImei(String imeiOrMeid) {
        if ( imeiOrMeid == null) {
            return false;
        }

        int length = imeiOrMeid.length();
        if ( length != 15 && length != 16) { // IMEI, or MEID in some cases
            return false;
        }
        // This must run before computeLuhnSum, which indexes a table by digit value and fails on
        // non-digits.
        if( ! imeiOrMeid.matches("\\d*") ) {
            return false;
        }

        // проверим правельность последней цифры
        int mod10sum = computeLuhnSum(imeiOrMeid);
        if( length == 15 ) {
            return mod10sum % 10 == 0;
        }
        return true;
    }

    /**
     * Luhn weighting counted from the left: indexes 1, 3, 5... are doubled. For a 15-digit number
     * this lines up with the standard right-aligned scheme, whose check digit is at index 14.
     */
    private static int computeLuhnSum(String number) {
        // Digit sum of twice each digit, e.g. 7 becomes 14, which becomes 5.
        final int[] mapDigits = { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

        int sum = 0;
        boolean odd = false;
        for( int i = 0, length = number.length(); i < length; i++ ) {
            int mark = number.charAt(i) - '0';
            if( odd )
                mark = mapDigits[mark];

            sum += mark;
            odd = !odd;
        }

        return sum;
    }

    /**
     * MEID is returned by getDeviceId() in CDMA phones.
     */
    private static String getMeid(TelephonyManager tm) {
        try {
            String imei;
            final String meid = tm.getDeviceId();
            if ( isValidDeviceIdFormat(meid) ) {
                imei = meid.toUpperCase(Locale.US);
            } else {
                imei = null;
            }
            return imei;
        } catch ( NullPointerException npe ) {
            return null;
        }
    }

    private static String getImei(TelephonyManager tm) {
        try {
            String imei;
            final String deviceId = tm.getDeviceId();
            if ( isValidImei(deviceId) ) {
                imei = deviceId;
            } else {
                imei = null;
            }
            return imei;
        } catch ( NullPointerException npe ) {
            return null;
        }
    }

    /**
     * Reads /sys/class/net/<name>/address and keeps only hex digits after upper-casing, e.g.
     * "aa:bb:cc:dd:ee:ff\n" becomes "AABBCCDDEEFF". A read failure or empty file gives null. A
     * file with no hex digits gives "", which the caller skips.
     */
    private static String getMacFromSysfs(NetworkInterface iface) {
        char[] buffer = new char[256];
        StringBuilder text = new StringBuilder(256);

        BufferedReader br = null;
        try {
            final String ifaceName = iface.getName();

            br = new BufferedReader(new FileReader("/sys/class/net/" + ifaceName + "/address"));

            int readChars;
            while ((readChars = br.read(buffer)) != -1) {
                text.append(String.valueOf(buffer, 0, readChars));
            }

            String hwaddress = text.toString().toUpperCase(Locale.US);
            if( hwaddress.length() > 0 ) {
                hwaddress = hwaddress.replaceAll("[^0123456789ABCDEF]", "");
                return hwaddress;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                // ignore
            }
        }

        return null;
    }

    /**
     * Keeps interfaces that are neither loopback nor virtual. Returns null only if enumeration
     * throws or returns null; an empty list is possible.
     */
    private static ArrayList<NetworkInterface> getActiveNetworkInterfaces() {
        Method getIsLoopbackMethod = null;
        Method getIsVirtualMethod = null;

        try {
            getIsLoopbackMethod = NetworkInterface.class.getMethod("isLoopback");
            getIsVirtualMethod = NetworkInterface.class.getMethod("isVirtual");
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (interfaces != null) {
            ArrayList<NetworkInterface> hwIfaces = new ArrayList<NetworkInterface>();

            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                if (iface != null) {
                    // exclude virtual and loopback interfaces
                    // NOTE that the idea here is to ignore the 127.0.0.1 interface
                    // it may turn out to be incorrect

                    boolean isLoopbackIf = false;
                    boolean isVirtualIf = false;

                    // The flags are used only when both methods exist. Otherwise only the
                    // loopback-address test below excludes anything.
                    if (getIsLoopbackMethod != null && getIsVirtualMethod != null) {
                        try {
                            isLoopbackIf = ((Boolean) getIsLoopbackMethod.invoke(iface)).booleanValue();
                            isVirtualIf = ((Boolean) getIsVirtualMethod.invoke(iface)).booleanValue();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }

                    // also consider interfaces having a loopback address as loopback
                    if (!isLoopbackIf) {
                        Enumeration<InetAddress> addrs = iface.getInetAddresses();
                        while (addrs.hasMoreElements()) {
                            InetAddress addr = addrs.nextElement();
                            if (addr.isLoopbackAddress()) {
                                isLoopbackIf = true;
                                break;
                            }
                        }
                    }

                    if (!isLoopbackIf && !isVirtualIf) {
                        hwIfaces.add(iface);
                    }
                }
            }
            return hwIfaces;
        }
        return null;
    }

    /**
     * mcc is a regex that must match the whole subscriber id, so "244" never matches a 15-digit
     * IMSI but "244.*" can. Returns true when not enforced or when no valid IMEI/MEID is found.
     */
    public static boolean matchesSubscriberIdPattern(boolean equalToEnforce, String mcc, Context context) {
        if ( equalToEnforce ) {
            final String subscriberId = DeviceInformation.getSubscriberId(context);

            if (getPhoneDeviceId(context) != null) {
                // Has valid device id.
                if (subscriberId != null && subscriberId.matches(mcc))
                    return true;
                else
                // Prohibit installing the product on devices with sim cards not matching given mcc.
                    return false;
            }
        }
        return true;
    }

    /**
     * Devices with a valid phone id, or an empty filter, always pass; a device with no MAC fails.
     * Rules are "from~to" and are tried in order, and the first match returns true. A rule without
     * exactly one "~" throws instead of returning false, unless an earlier rule already matched.
     */
    public static boolean isMacInFilterRange(MobileSecurityApplication application, String macFilterProperty) {
        if (getPhoneDeviceId(application) != null) {
            return true;
        }

        if (macFilterProperty == null || macFilterProperty.trim().length() == 0) {
            return true;
        }

        MacAddressFilter filter = new MacAddressFilter(macFilterProperty);

        String deviceMac = getWifiMacAddress(application);
        if (deviceMac == null) {
            return false;
        }

        for (String rule : filter.rules) {
            String[] parts = rule.split("~");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid mac range string format: " + rule);
            }

            String fromStr = parts[0];
            String toStr = parts[1];

            final int[] from = MacAddressFilter.parseMac(fromStr);
            final int[] to = MacAddressFilter.parseMac(toStr);

            final int[] macToMatch = MacAddressFilter.parseMac(deviceMac);

            if (MacAddressFilter.isNotGreater(macToMatch, to) && MacAddressFilter.isNotGreater(from, macToMatch)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks product model number against regex.
     * @param detectRegex Regex match for installing product
     * @return true if regex is empty or if model name matches regex
     */
    public static boolean matchesDeviceModel(final String detectRegex) {
        // Spaces in the pattern become underscores too, so "Galaxy Nexus" written with a space
        // still matches. The match is whole-string.
        if (detectRegex != null && detectRegex.length() > 0) {
            String modelInfo = android.os.Build.MODEL.replace(' ', '_');
            return modelInfo.matches(detectRegex.replace(' ', '_'));
        } else {
            return true;
        }
    }

    /**
     * Checks manufacturer information against regex.
     * @param detectRegex Regex for the manufacturer.
     * @return true if regex is empty or manufacturer information matches regex.
     */
    public static boolean matchesManufacturer(final String detectRegex) {
        if (detectRegex != null && detectRegex.length() > 0) {
            // Unlike the model check, spaces are kept and the match is whole-string and
            // case-sensitive.
            return Build.MANUFACTURER.matches(detectRegex);
        } else {
            return true;
        }
    }

    /**
     * Checks using the model name if installed on Samsung Galaxy S2
     * @return true if its called on galaxy S2
     */
    public static boolean isGalaxyS2() {
        String modelInfo = DeviceInformation.getDeviceModel();
        String samsungInfo = "GT-I9100";

        if (modelInfo.equals(samsungInfo.replace(' ', '_'))) {
            // running on Galaxy s2.
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPackageEnabled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        try
        {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            // Returns false both for a disabled package and for one that is not installed.
            return ai.enabled;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Any failure returns 0, so 0 also stands for "not installed".
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        try
        {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi.versionCode;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * The native libraries are not used on Android TV (the application does not load them there).
     */
    public static boolean isNativeCodeUnsupported(Context context) {
        return isAndroidTv(context);
    }

    public static boolean isAndroidTv(Context context) {
        final PackageManager manager = context.getPackageManager();

        final String FEATURE_TELEVISION_ANDROID_TV = "com.google.android.tv";
        if (manager.hasSystemFeature(FEATURE_TELEVISION_ANDROID_TV)) {
            return true;
        }

        return false;
    }

}
