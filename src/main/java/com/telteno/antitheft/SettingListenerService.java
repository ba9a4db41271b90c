/*
 * Watches the location-providers setting from a long-lived service and posts or clears a
 * location-off notification as it changes. onCreate builds the notification helper and registers
 * an inner ContentObserver on that setting. On each change the observer checks which feature
 * applies and, if one does, shows or cancels notification -29 depending on whether location is on,
 * then schedules a subscription check and sends a broadcast. onDestroy unregisters the observer
 * and restarts the service while finder or anti-theft is active; otherwise it clears the
 * notification.
 */
package com.telteno.antitheft;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import com.telteno.common.NotificationHandler;
import com.telteno.core.feature.Feature;
import com.telteno.updater.UpdateScheduler;

public class SettingListenerService extends Service
{
    /**
     * Shared with the inner observer, which shows and cancels notification -29 through it; it is
     * set in onCreate before the observer is registered.
     */
    private NotificationHandler notificationHandler;
    private LocateDeviceSettingsChangedObserver observer = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        notificationHandler = new NotificationHandler(this);

        ContentResolver resolver = getContentResolver();
        observer = new LocateDeviceSettingsChangedObserver();

        try
        {
            // Builds the URI for LOCATION_PROVIDERS_ALLOWED under the secure settings URI; with
            // notifyForDescendants true, changes to URIs below this path also call onChange.
            Uri urlSettingsProvider = Uri.withAppendedPath(Settings.Secure.CONTENT_URI, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            // Any exception from building or registering the URI is swallowed, and the service
            // keeps running with no observer callbacks.
            resolver.registerContentObserver(urlSettingsProvider, true, observer);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after it is killed, so onCreate
        // registers the observer again.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (observer != null)
        {
            getContentResolver().unregisterContentObserver(observer);
        }

        // While either feature is active, the service requests its own restart as it is destroyed;
        // otherwise it removes the location-off notification so none is left showing.
        if (Feature.FINDER.isActive(SettingListenerService.this) || Feature.ANTI_THEFT.isActive(SettingListenerService.this))
        {
            startService(new Intent(this, SettingListenerService.class));
        }
        else
        {
            NotificationHandler notificationHandler = new NotificationHandler(this);
            notificationHandler.notificationManager.cancel(-29);
        }

        super.onDestroy();
    }

    class LocateDeviceSettingsChangedObserver extends ContentObserver
    {
        private SettingListenerService service;

        public LocateDeviceSettingsChangedObserver()
        {
            // new Handler() binds to the looper of the creating thread, here the main thread from
            // onCreate, so onChange runs there.
            super(new Handler());

            service = SettingListenerService.this;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);

            String message = null;
            Context context = service;
            Feature finder = Feature.FINDER;
            boolean isFree = context.getResources().getBoolean(finder.freeResId) && finder.isEnabled(context);

            // The finder branch is taken when the finder is enabled and either its free or its
            // full resource flag is true, and a message is built there only if the finder is also
            // active; otherwise the anti-theft text is used when the subscription offering allows
            // anti-theft.
            if (isFree || (context.getResources().getBoolean(finder.fullResId) && finder.isEnabled(context)))
            {
                if (Feature.FINDER.isActive(context))
                {
                    String featureFinder = service.getString(R.string.label_feature_finder);

                    message = service.getString(R.string.location_settings_off_message, featureFinder);
                }
            }
            else if (Feature.Offering.fromSubscription().allows(context, Feature.ANTI_THEFT))
            {
                message = service.getString(R.string.location_settings_off_message_anti_theft);
            }

            // With no applicable feature there is no notification change, no subscription check
            // and no broadcast.
            if (TextUtils.isEmpty(message))
            {
                return;
            }

            AntiTheft antiTheft = AntiTheft.getInstance();
            LocateFeature locateDevice = new LocateFeature(antiTheft.application);

            // Shows the message while location is off and cancels the same id once it is back on,
            // so the notification follows the current setting.
            if (!locateDevice.isLocationEnabled())
            {
                service.notificationHandler.show(-29, message);
            }
            else
            {
                service.notificationHandler.notificationManager.cancel(-29);
            }

            UpdateScheduler.getSubscriptionCheckScheduler().scheduleUpdate(15000L);

            Intent intent = new Intent("BROADCAST_LOCATION_SETTINGS_CHANGED");

            service.sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
