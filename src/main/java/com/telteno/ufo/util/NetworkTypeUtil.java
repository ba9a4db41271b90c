/*
 * Names the current connection as Wifi, 2G, 3G, 4G or Unknown. It first refreshes the shared
 * NetworkStatusMonitor with the app context and returns Wifi when the monitor reports
 * WIFI_AVAILABLE. Otherwise it sorts the TelephonyManager network type code into a generation
 * bucket and converts that bucket to its label.
 */
package com.telteno.ufo.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.network.NetworkStatusMonitor;

public class NetworkTypeUtil {

    enum NetworkType {
        UNKNOWN, _2G, _3G, _4G
    }

    public static String getNetworkTypeName() {
        final String _2G_ = "2G";
        final String _3G_ = "3G";
        final String _4G_ = "4G";
        final String WIFI = "Wifi";
        final String UNKNOWN = "Unknown";

        NetworkStatusMonitor statusMonitor = NetworkStatusMonitor.getInstance();
        Context context = ScanManagerImpl.getAppContext();
        // Must run before the status check, because the status is read from the monitor's shared
        // field.
        statusMonitor.updateStatus(context);

        if (statusMonitor.status == NetworkStatusMonitor.NetworkStatus.WIFI_AVAILABLE) {
            return WIFI;
        }

        // Stays UNKNOWN when the telephony service is missing or its code matches none of the
        // cases below.
        NetworkType networkType = NetworkType.UNKNOWN;
        TelephonyManager tele = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tele != null) {
            switch (tele.getNetworkType()) {
                case 1:
                case 2:
                case 4:
                case 7:
                case 11:
                    networkType = NetworkType._2G;
                    break;
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                    networkType = NetworkType._3G;
                    break;
                case 13:
                    networkType = NetworkType._4G;
                    break;
            }
        }

        switch (networkType) {
            case _2G:
                return _2G_;
            case _3G:
                return _3G_;
            case _4G:
                return _4G_;
            case UNKNOWN:
                return UNKNOWN;

        }
        // Reached only if an enum value is added without a matching case above.
        return UNKNOWN;
    }

}
