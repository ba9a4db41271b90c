/*
 * Holds build-wide settings read once from the application's resources and answers questions about
 * which features, push registration and activation rules apply to this build. A single lazily
 * created instance is shared, and its constructor pulls the resources from the running
 * MobileSecurityApplication, so getInstance must only be called once that application object
 * exists. Several answers also combine resource flags with stored settings or with the caller's
 * expiration and service state.
 */
package com.telteno.common;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.telteno.core.ExpirationInfo;
import com.telteno.gcm.GcmHelper;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;

public final class BuildConfiguration
{
    private static BuildConfiguration sInstance = null;

    /**
     * Starts as Activation, which is 1, because the static fields below are set when the class
     * loads, before any instance is built.
     */
    public int mode = Activation;
    public boolean isDemoBuild = false;

    public MobileSecurityApplication mApplication = null;
    public Resources resources = null;

    private static int Activation = 1;
    private static int License = 2;
    public static int Default = 3;

    private BuildConfiguration()
    {
        mApplication = MobileSecurityApplication.getInstance();
        resources = mApplication.getResources();

        isDemoBuild = resources.getBoolean(R.bool.is_demo_build);
    }

    /**
     * Synchronized so that concurrent first calls still create one shared instance.
     */
    public static synchronized BuildConfiguration getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new BuildConfiguration();
        }

        return sInstance;
    }

    public final boolean isFeatureAllowed(ExpirationInfo expirationInfo,
            ServiceState state)
    {
        // Value 1 (Activation) allows every feature, value 2 (License) allows it only for the
        // states listed below, and any other value, including Default (3), denies it.
        int featureMode = resources.getInteger(R.integer.feature_allowed_mode);
        boolean isLicensed = false;
        // For example, a Trial expiration status or a Free service state sets the flag, while any
        // status or state not named here leaves it false.
        if (expirationInfo.status == ExpirationInfo.Status.Expired
                || expirationInfo.status == ExpirationInfo.Status.ExpiresSoon
                || expirationInfo.status == ExpirationInfo.Status.ExpiresVerySoon
                || expirationInfo.status == ExpirationInfo.Status.Trial
                || state == ServiceState.Trial
                || state == ServiceState.Free)
        {
            isLicensed = true;
        }

        return (featureMode == Activation
                || (featureMode == License && isLicensed));
    }

    public final boolean hasGcmRegistration()
    {
        // When this resource flag is off, false is returned without looking up the sender id.
        if (resources.getBoolean(R.bool.is_gcm_available))
        {
            String gcmKey = GcmHelper.getSenderId((Context) mApplication);
            return (gcmKey != null && gcmKey.length() != 0);
        }

        return false;
    }

    /**
     * Indicates whether this build has a preset activation code but no preset activation e-mail.
     * @return True if only activation code is available.
     */
    public final boolean hasActivationCodeOnly()
    {
        final boolean hasActivationCode = !resources.getString(R.string.property_activation_code).isEmpty();
        final boolean hasActivationEmail = !resources.getString(R.string.property_activation_email).isEmpty();
        return hasActivationCode && !hasActivationEmail;
    }

    /**
     * Indicates whether activation is required on this device.
     * @return True if this build requires activation on this device.
     */
    public final boolean requiresActivation()
    {
        // Checked in order, so a resource flag or a preset code alone decides the answer before
        // the stored activation code is consulted.
        if (resources.getBoolean(R.bool.is_activation_required))
        {
            return true;
        }
        else if (hasActivationCodeOnly())
        {
            return true;
        }
        else
        {
            return !TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        }
    }
}
