package com.telteno.ms.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * Answers what the device can do with SMS right now: whether it has telephony at all, whether a
 * SIM is ready to send and receive, and whether the program holds the SMS permissions. Every
 * answer is read live from the system.
 */
public class SmsStateKeeper {
    private static final SmsStateKeeper INSTANCE = new SmsStateKeeper();

    private SmsStateKeeper() {
    }

    public static SmsStateKeeper getInstance() {
        return INSTANCE;
    }

    /** The device has telephony, so SMS can be used on it. */
    public final boolean isSmsAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** SMS is available and a SIM is ready. */
    public final boolean isSmsActivated(Context context) {
        if (!isSmsAvailable(context))
            return false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** A SIM is ready and the program may send SMS. */
    public final boolean isSmsEnabled(Context context) {
        return isSmsActivated(context) && granted(context, Manifest.permission.SEND_SMS);
    }

    /** SMS is available and the program may read the inbox. */
    public final boolean canReadSms(Context context) {
        return isSmsAvailable(context) && granted(context, Manifest.permission.READ_SMS);
    }

    /** A SIM is ready and the program receives and sends SMS, so SMS commands can work. */
    public final boolean isReady(Context context) {
        return isSmsEnabled(context) && granted(context, Manifest.permission.RECEIVE_SMS);
    }

    private static boolean granted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
