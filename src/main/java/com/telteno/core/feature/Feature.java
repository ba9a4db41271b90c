package com.telteno.core.feature;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.telteno.antispam.Settings;
import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.DeviceAdministrator;
import com.telteno.common.BuildConfiguration;
import com.telteno.core.SubscriptionManager;
import com.telteno.gcm.GcmHelper;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.engine.SmsStateKeeper;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.parentalcontrol.ParentalControlSettings;

/**
 * Product features, each with two boolean resource ids: one says whether the free offering
 * includes it, the other whether the full offering does.
 */
public enum Feature
{
    /**
     * Available only where SMS is available. Active needs the current offering to allow it and the
     * "c0" setting to equal 1.
     */
    CALL_BLOCKER(2131689479, 2131689486) {
        @Override
        public final boolean isAvailable(final Context context) {
            return SmsStateKeeper.getInstance().isSmsAvailable(context);
        }
        
        @Override
        public final boolean isActive(final Context context) {
            // allows() already checks isAvailable, so an unavailable feature is never active.
            return Feature.Offering.fromSubscription().allows(context, this) && Settings.getInt(context, "c0") == 1;
        }
    }, 
    APPLICATION_PRIVACY(2131689481, 2131689488) {
        @Override
        public final boolean isActive(final Context context) {
            return Feature.Offering.fromSubscription().allows(context, this);
        }
    }, 
    ANTI_THEFT(2131689480, 2131689487) {
        @Override
        public final boolean isAvailable(final Context context) {
            // Available when SMS works, or when the string resource is non-empty and GCM is both
            // supported and registered.
            final boolean gcmSupported = GcmHelper.checkGcmSupported(context);
            final boolean gcmRegistered = BuildConfiguration.getInstance().hasGcmRegistration();
            final boolean b = gcmSupported && gcmRegistered;
            return SmsStateKeeper.getInstance().isSmsAvailable(context) || ((!BuildConfiguration.getInstance().resources.getString(2131231832).isEmpty()) && b);
        }
        
        @Override
        public final boolean isActive(final Context context) {
            // Needs anti-theft enabled, a password set and a valid device admin. Past that, GCM
            // with a registration id is enough, and otherwise SMS must be available.
            if (Feature.Offering.fromSubscription().allows(context, this)) {
                final boolean antiTheftEnabled = AntiTheft.getInstance().getSettings().isEnabled();
                final boolean hasPassword = FSMSPasswordUtility.hasPassword();
                final boolean adminActiveAndValid = DeviceAdministrator.getInstance().isAdminActiveAndValid();
                if (antiTheftEnabled && hasPassword && adminActiveAndValid) {
                    final boolean gcmSupported = GcmHelper.checkGcmSupported(context);
                    final boolean gcmRegistered = BuildConfiguration.getInstance().hasGcmRegistration();
                    if (gcmSupported && gcmRegistered) {
                        final String registrationId = ApplicationSettings.getInstance().getGcmRegistrationId();
                        // A null or empty registration id counts as not registered, so the SMS
                        // check decides.
                        if (registrationId != null && registrationId.length() > 0) {
                            return true;
                        }
                    }
                    return SmsStateKeeper.getInstance().isSmsAvailable(context);
                }
            }
            return false;
        }
    }, 
    FINDER(2131689485, 2131689492) {
        @Override
        public final boolean isActive(final Context context) {
            if (Feature.Offering.fromSubscription().allows(context, this)) {
                final BuildConfiguration instance = BuildConfiguration.getInstance();
                final boolean requiresActivation = instance.requiresActivation();
                // Active only when the string resource is non-empty and activation is required.
                return !instance.resources.getString(2131231830).isEmpty() && requiresActivation;
            }
            return false;
        }
    }, 
    ANTI_VIRUS(2131689482, 2131689489) {
        @Override
        public final boolean isActive(final Context context) {
            if (Feature.Offering.fromSubscription().allows(context, this)) {
                final ApplicationSettings applicationSettings = ApplicationSettings.getInstance();
                if (applicationSettings.isAntiVirusEnabled() && applicationSettings.isRealTimeScanningEnabled()) {
                    return true;
                }
            }
            return false;
        }
    }, 
    BROWSING_PROTECTION(2131689483, 2131689490) {
        @Override
        public final boolean isActive(final Context context) {
            return ApplicationSettings.getInstance().isBrowsingProtectionEnabled() && Feature.Offering.fromSubscription().allows(context, this);
        }
    }, 
    PARENTAL_CONTROL(2131689484, 2131689491) {
        @Override
        public final boolean isActive(final Context context) {
            // b is false only when accessibility is supported, required and its service is off.
            // Devices without accessibility support are not held back by it.
            final boolean b = !(FsAccessibility.hasAccessibilitySupport(context) && FsAccessibility.readAccessibilityFlag(context) && !FsAccessibility.isServiceEnabled(context));
            return Feature.Offering.fromSubscription().allows(context, this) && ParentalControlSettings.getInstance().isParentalControlEnabled() && FSMSPasswordUtility.hasPassword() && DeviceAdministrator.getInstance().isAdminActiveAndValid() && b;
        }
    };
    
    public final int freeResId;
    public final int fullResId;
    
    private Feature(final int freeResId, final int fullResId) {
        this.freeResId = freeResId;
        this.fullResId = fullResId;
    }
    
    public boolean isAvailable(final Context context) {
        return true;
    }
    
    public final boolean isEnabled(final Context context) {
        // Ignores the current subscription: true when either the free or the full flag is set and
        // the feature is available.
        return context.getResources().getBoolean(this.freeResId) && this.isAvailable(context) || (context.getResources().getBoolean(this.fullResId) && this.isAvailable(context));
    }
    
    public final boolean isEnabledInActivity(final FragmentActivity fragmentActivity) {
        // Under FULL this follows the full flag. Otherwise it is true only when the current
        // offering does not allow the feature but the full flag would.
        if (Feature.Offering.fromSubscription() == Feature.Offering.FULL) {
            return fragmentActivity.getResources().getBoolean(this.fullResId) && this.isAvailable(fragmentActivity);
        }
        return !Feature.Offering.fromSubscription().allows(fragmentActivity, this) && (fragmentActivity.getResources().getBoolean(this.fullResId) && this.isAvailable(fragmentActivity));
    }
    
    /**
     * Whether the feature is currently in effect, combining the subscription offering with the
     * feature's own settings.
     */
    public abstract boolean isActive(final Context p0);
    
    public enum Offering
    {
        /**
         * Grants nothing, whatever the resource flags say.
         */
        NONE {
            @Override
            public final boolean allows(final Context context, final Feature feature) {
                return false;
            }
        }, 
        FREE {
            @Override
            public final boolean allows(final Context context, final Feature feature) {
                return context.getResources().getBoolean(feature.freeResId) && feature.isAvailable(context);
            }
        }, 
        FULL {
            @Override
            public final boolean allows(final Context context, final Feature feature) {
                return context.getResources().getBoolean(feature.fullResId) && feature.isAvailable(context);
            }
        };
        
        /**
         * Maps the subscription service state to an offering. An unlisted state throws
         * IllegalStateException.
         */
        public static Offering fromSubscription() {
            final SubscriptionManager instance = SubscriptionManager.getInstance();
            boolean b = false;
            switch (instance.getServiceState()) {
                default: {
                    throw new IllegalStateException("Unknown subscription status");
                }
                case Trial:
                case Resigned:
                case Subscribed:
                case Valid: {
                    return Offering.FULL;
                }
                case Free: {
                    return Offering.FREE;
                }
                case Undefined: {
                    return Offering.NONE;
                }
                // Expired falls back to FREE only when the boolean resource is true; otherwise it
                // gives NONE.
                case Expired: {
                    final BuildConfiguration instance2 = BuildConfiguration.getInstance();
                    if (instance2.resources.getBoolean(2131689511)) {
                        b = true;
                    }
                    if (b) {
                        return Offering.FREE;
                    }
                    return Offering.NONE;
                }
            }
        }
        
        public abstract boolean allows(final Context p0, final Feature p1);
    }
}
