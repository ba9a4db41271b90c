package com.telteno.ms.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Key material for the stored licence answer, bound to this installation's signing certificate.
 */
final class SubscriptionInfoHelper {
    private SubscriptionInfoHelper() {
    }

    /**
     * 32 bytes: the first 16 are the key, the last 16 the IV. Null when the package has no
     * signature, and the callers then use their defaults.
     */
    static byte[] getKeyAndIv(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0)
                return null;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(context.getPackageName().getBytes("UTF-8"));
            digest.update(signatures[0].toByteArray());
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }
}
