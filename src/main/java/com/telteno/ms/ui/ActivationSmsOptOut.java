/*
 * Decides whether the build uses SMS-based activation and switches activation flow, labels and
 * hints to match. isSmsActivationEnabled computes this flag once into a static cache, and every
 * other method checks it first. The static smsHandler is shared state: registerSmsListener
 * installs one ActivationSmsHandler in the runtime SMS dispatcher, and openWelcomeWithCode removes
 * it once a received message yields a subscription number. When the flag is off, each label,
 * title, link and hint helper returns the caller's fallback.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import com.telteno.common.SmsSender;
import com.telteno.core.ActivationSmsHandler;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.SubscriptionManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.SmsStateKeeper;
import com.telteno.ms.settings.ServiceState;

import java.util.Arrays;
import java.util.List;

public class ActivationSmsOptOut {
    /**
     * At most one handler is registered at a time; null means none is currently installed in the
     * SMS dispatcher.
     */
    private static ActivationSmsHandler smsHandler;
    /**
     * Null until the first call; afterwards the first answer is reused for the rest of the
     * process, even if later calls pass other Resources.
     */
    private static Boolean smsEnabledCache;

    public static boolean isSmsActivationEnabled(Resources resources) {
        if (smsEnabledCache == null) {
            List<String> list = Arrays.asList(resources.getStringArray(R.array.server_list));
            // The assignment stores whether the configured server list contains the demo server
            // entry, and this is the only value that decides the cached flag.
            if (smsEnabledCache = list.contains(resources.getString(R.string.settings_server_demo))) {
                list.contains(resources.getString(R.string.settings_server_qa));
                resources.getString(R.string.activation_sms_keyword);
            }
            resources.getString(R.string.activation_sms_stores);
            resources.getString(R.string.activation_sms_number);
            resources.getString(R.string.activation_sms_message);
        }
        return smsEnabledCache;
    }

    /**
     * True when SMS activation is off, or when no activation message can be read from the inbox
     * with this activity as context.
     */
    static boolean needsSmsActivation(final EulaActivity eulaActivity) {
        return !isSmsActivationEnabled(eulaActivity.getResources()) ||
                ActivationSmsHandler.getInstance().readActivationFromInbox(eulaActivity) == null;
    }

    /**
     * Same test as the activity variant, but reads the inbox through the application instance, so
     * it works without an activity.
     */
    public static boolean needsSmsActivation(final Resources resources) {
        return !isSmsActivationEnabled(resources) ||
                ActivationSmsHandler.getInstance().readActivationFromInbox(MobileSecurityApplication.getInstance()) == null;
    }

    /**
     * Returns true, after opening the stores URL, only when SMS activation is on and the device is
     * not yet SMS-activated. When it is activated but no activation message is in the inbox, it
     * sends the activation SMS and does not block.
     */
    static boolean blockIfSmsMissing(final EulaActivity eulaActivity) {
        if (isSmsActivationEnabled(eulaActivity.getResources())) {
            if (!SmsStateKeeper.getInstance().isSmsActivated(eulaActivity)) {
                UiHelper.openUrl(eulaActivity, eulaActivity.getString(R.string.activation_sms_stores));
                return true;
            } else {
                if (ActivationSmsHandler.getInstance().readActivationFromInbox(eulaActivity) == null) {
                    SmsSender.sendSms(eulaActivity.getString(R.string.activation_sms_number), eulaActivity.getString(R.string.activation_sms_message));
                }
            }
        }
        return false;
    }

    /**
     * Acts only when SMS activation is on and the service state is still Undefined. If a
     * subscription number can be extracted from the message body, it opens the welcome screen with
     * that code.
     */
    public static void openWelcomeWithCode(final Context context, final String smsBody) {
        if (isSmsActivationEnabled(context.getResources())) {
            if (SubscriptionManager.getInstance().getServiceState() == ServiceState.Undefined) {
                final String number = ActivationSmsHandler.getInstance().extractSubscriptionNumber(smsBody);
                if (number != null) {
                    final Intent intent = new Intent(context, WelcomeScreenActivity.class);
                    // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP reuses
                    // an existing welcome screen instead of stacking another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("wsa.extra.subscription.code", number);
                    context.startActivity(intent);
                    RuntimeEngine.getInstance().getSmsDispatcher().removeHandler(smsHandler);
                    // Clearing the field after removal lets a later registerSmsListener install a
                    // fresh handler.
                    smsHandler = null;
                }
            }
        }
    }

    /**
     * Registers only for SMS-activated devices and only when no handler exists, so repeated
     * welcome screens do not add duplicate handlers.
     */
    public static void registerSmsListener(final WelcomeScreenActivity welcomeScreenActivity) {
        if (SmsStateKeeper.getInstance().isSmsActivated(welcomeScreenActivity) && smsHandler == null) {
            smsHandler = new ActivationSmsHandler();
            RuntimeEngine.getInstance().getSmsDispatcher().addHandler(smsHandler);
        }
    }

    /**
     * With SMS activation on, the label depends on whether the device is already SMS-activated:
     * enter code if it is, send SMS if it is not.
     */
    public static String getActivationLabel(FragmentActivity activity, String nonSmsLabel) {
        if (isSmsActivationEnabled(activity.getResources())) {
            if (SmsStateKeeper.getInstance().isSmsActivated(activity)) {
                return activity.getResources().getString(R.string.update_activation_code);
            }
            return activity.getResources().getString(R.string.update_activation_send_sms);
        }
        return nonSmsLabel;
    }

    /**
     * SMS builds get the activation dialog title; other builds keep the caller's title.
     */
    public static String getActivationTitle(Resources resources, String nonSmsTitle) {
        if (isSmsActivationEnabled(resources)) {
            return resources.getString(R.string.title_activation_dialog);
        }
        return nonSmsTitle;
    }

    /**
     * SMS builds show the activation keyword as link text instead of the caller's text.
     */
    public static String getLinkText(Resources resources, String nonSmsLinkText) {
        if (isSmsActivationEnabled(resources)) {
            return resources.getString(R.string.activation_sms_keyword);
        }
        return nonSmsLinkText;
    }

    /**
     * SMS builds show the stores hint text; other builds keep the caller's hint.
     */
    public static String getActivationHint(Resources resources, String nonSmsHint) {
        if (isSmsActivationEnabled(resources)) {
            return resources.getString(R.string.activation_sms_stores);
        }
        return nonSmsHint;
    }
}
