/*
 * Tracks connectivity broadcasts and tells registered observers when the connected state or the
 * active link properties change. The constructor registers the receiver with the given context, so
 * creating one starts delivery. Each CONNECTIVITY_ACTION broadcast is compared with the last
 * connected flag and link properties. Observers then get the new state, with a connection type and
 * operator name read at notification time. The observer list is synchronized and is iterated under
 * its own lock, so adds from other threads wait while a notification runs.
 */
package com.telteno.upstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Broadcast receiver with connectivity state.
 */
class UpstreamBroadcastReceiver extends BroadcastReceiver {

    /**
     * Callback for connection changes; connectionType is WIFI, a mobile subtype name or null, and
     * carrierName comes from the telephony service.
     */
    abstract static class NetworkStatusObserver {
        public abstract void onConnectionChanged(boolean isConnected, String connectionType, String carrierName);
    }

    final List<NetworkStatusObserver> observers = Collections.synchronizedList(new LinkedList<NetworkStatusObserver>());

    final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;

    /**
     * Null until the first broadcast, so the first connectivity broadcast always notifies
     * observers.
     */
    private Boolean lastConnected = null;
    private Object lastLinkProperties;

    public UpstreamBroadcastReceiver(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean broadcastNetworkChange = false;

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean currentlyConnected = (activeNetwork != null && activeNetwork.isConnected());

            if (lastConnected == null || lastConnected != currentlyConnected) {
                // There was a change in the connection status. Notify observers about it.
                broadcastNetworkChange = true;
            }

            lastConnected = currentlyConnected;

            // Link properties can change while the connected flag stays the same, so they are
            // compared too; a failed lookup yields null, and two nulls count as equal.
            Object linkProperties = getLinkProperties();
            if (!linkPropertiesEqual(lastLinkProperties, linkProperties)) {
                // Link properties have changed.
                broadcastNetworkChange = true;
            }

            if (broadcastNetworkChange) {
                synchronized (observers) {
                    for (NetworkStatusObserver observer : observers) {
                        observer.onConnectionChanged(lastConnected, getConnectionType(), getNetworkOperator());
                    }
                }
            }

            lastConnected = currentlyConnected;

            lastLinkProperties = linkProperties;

        }
    }

    private String getConnectionType() {
        String result = null;

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Only a network that is connected or connecting gets a type; any type other than Wi-Fi or
        // mobile, or no active network, gives null.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = "WIFI";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = activeNetwork.getSubtypeName();
            }
        }

        return result;
    }

    private String getNetworkOperator() {
        return telephonyManager.getNetworkOperatorName();
    }

    private Object getLinkProperties() {
        Object result = null;

        try {
            // Fetched using reflection.
            Method getActiveLinkProperties = connectivityManager.getClass().getMethod("getActiveLinkProperties");
            result = getActiveLinkProperties.invoke(connectivityManager);
        } catch (Exception e) {
            LogApi.error();
            LogApi.error();
        }

        return result;
    }

    private static boolean linkPropertiesEqual(Object a, Object b) {
        boolean result = false;

        if (a == null && b == null) {
            result = true;
        } else if (a != null && b != null) {
            try {
                // Fetched using reflection.
                Method equals = a.getClass().getMethod("equals", Object.class);
                result = (Boolean) equals.invoke(a, b);
            } catch (Exception e) {
                LogApi.error();
                LogApi.error();
            }
        }

        return result;
    }
}
