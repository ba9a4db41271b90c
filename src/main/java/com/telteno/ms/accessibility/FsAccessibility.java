package com.telteno.ms.accessibility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.telteno.common.ObfuscatedSharedPref;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Static fields remember which screen to return to after the user leaves the system accessibility
 * settings.
 */
public final class FsAccessibility {

    private static boolean awaitingSettings = false;
    private static Class<?> pendingActivityClass = null;
    private static Intent pendingIntent = null;

    /**
     * Saves the caller's class and intent before opening accessibility settings, and
     * resumePendingActivity uses them once the service starts.
     */
    public static void startAccessibilitySetup(final FragmentActivity container, final Intent intent) {
        pendingActivityClass = container.getClass();
        pendingIntent = intent;
        container.startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
        awaitingSettings = true;
    }

    public static boolean hasAccessibilitySupport(final Context context) {
        return context.getResources().getBoolean(R.bool.feature_has_accessibility_support);
    }

    /**
     * False until writeAccessibilityFlag has run. A null from the store also reads as false.
     */
    public static boolean readAccessibilityFlag(final Context context) {
        MobileSecurityApplication application = (MobileSecurityApplication) context.getApplicationContext();
        final Boolean accessibilityFlag =
                new ObfuscatedSharedPref(
                        application.dataEncryptor, application, "14122015_002").getBoolean("87djkn wu6qw tal", false);
        return accessibilityFlag == null ? false : accessibilityFlag.booleanValue();
    }

    /**
     * Only ever sets the flag to true, and nothing here clears it.
     */
    public static void writeAccessibilityFlag(final Context context) {
        MobileSecurityApplication application = (MobileSecurityApplication)context.getApplicationContext();
        new ObfuscatedSharedPref(application.dataEncryptor, application, "14122015_002")
                .putBoolean("87djkn wu6qw tal", true);
    }

    /**
     * Runs from the service handler after onCreate and does nothing unless startAccessibilitySetup
     * ran first. The saved intent wins over a fresh intent for the saved class. NEW_TASK is needed
     * because the start comes from a service context. All three fields are cleared so a later
     * service restart does not reopen the screen.
     */
    static void resumePendingActivity(FsAccessibilityService context) {
        if (awaitingSettings) {
            if (pendingActivityClass != null) {
                Intent intent = null;
                if (pendingIntent != null) intent = pendingIntent;
                else intent = new Intent(context.getApplicationContext(), pendingActivityClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
                pendingIntent = null;
                pendingActivityClass = null;
                awaitingSettings = false;
            }
        }
    }

    /**
     * The setting is a colon-separated list of flattened component names, such as
     * "pkg/cls:other/cls", and must contain this service's exact name. A null setting means no
     * service is enabled.
     */
    public static boolean isServiceEnabled(final Context context) {
        final String serviceId =
                new ComponentName(context.getPackageName(), FsAccessibilityService.class.getName()).flattenToString();

        final String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (value == null) return false;
        final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        splitter.setString(value);

        while (splitter.hasNext()) {
            if (serviceId.equals(splitter.next())) return true;
        }

        return false;
    }
}
