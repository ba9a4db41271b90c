/*
 * Lazily created singleton that passes every event to its trackers in insertion order. A
 * DataPipelineTracker is added only when the tenant id resource is non-empty, and a LocalTracker
 * is always added. Before forwarding event 26, it stores the install referrer in prefs, and
 * getReferrer reads it back from there. As a settings listener, it pushes the TRACKING_ALLOWED
 * value to every tracker at construction and on each change. trackEvent, track, trackView and
 * trackScreen all just call handleEvent.
 */
package com.telteno.ms.tracking;

import android.content.Intent;

import com.telteno.common.ObfuscatedSharedPref;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettingsNotifier;
import com.telteno.ms.tracking.local.LocalTracker;

import java.util.LinkedList;

/**
 * Application-wide tracking helper class (singleton).
 * Passes events to all available trackers.
 */
public class TrackingHelper implements ITrackingHelper, ApplicationSettingsNotifier.OnSettingsChangedListener,
        TrackingServices {
    /**
     * Instance.
     */
    private static TrackingHelper instance = null;

    /**
     * List of available trackers.
     */
    private LinkedList<ITrackingHelper> trackers = new LinkedList<ITrackingHelper>();

    /**
     * Storage for the install referrer.
     */
    private final ObfuscatedSharedPref prefs;

    /**
     * Prefs key under which the install referrer is stored.
     */
    private static final String REFERRER = "k1";

	/**
	 * Public, so code outside can ask it for statistics; the same object is also in trackers and
	 * receives every event.
	 */
	public final LocalTracker localTracker;

    /**
     * Constructor.
     */
    private TrackingHelper() {
        final MobileSecurityApplication context = MobileSecurityApplication.getInstance();

        prefs = new ObfuscatedSharedPref(context.dataEncryptor, context, "22102015_001");

        // With an empty tenant id, events reach only the local tracker.
        if (!context.getString(R.string.upstream_tenant_id).isEmpty()) {
            trackers.add(new DataPipelineTracker(context));
        }

		localTracker = new LocalTracker(context);
		trackers.add(localTracker);

        // Pushes the stored consent once before registering, so trackers start with the current
        // setting instead of waiting for a change.
        onSettingChanged(ApplicationSettings.Key.TRACKING_ALLOWED);
        ApplicationSettingsNotifier.getInstance().addListener(this);
    }

    /**
     * Returns instance.
     *
     * @return instance.
     */
    public static synchronized TrackingHelper getInstance() {
        // Synchronized, so concurrent first calls create a single instance; the constructor runs
        // on whichever thread calls first.
        if (instance == null) {
            instance = new TrackingHelper();
        }

        return instance;
    }

    public static TrackingHelper instance() {
        return getInstance();
    }

    @Override
    public final void onSettingChanged(final ApplicationSettings.Key key) {
        // Other keys are ignored. Each tracker reads the setting itself, so all trackers get the
        // same value.
        if (key == ApplicationSettings.Key.TRACKING_ALLOWED) {
            for (ITrackingHelper tc : trackers) {
                tc.setTrackingAllowed(
                		ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED).booleanValue());
            }
        }
    }

    /**
     * Passing event to trackers.
     */
    @Override
    public final void handleEvent(final int etType, final Object... extraInfo) {
        // 26: install referrer received
        if (etType == 26) {
            // extraInfo[0] must be an Intent for code 26. A missing referrer extra leaves any
            // previously stored value in place.
            final Intent referrerIntent = (Intent) extraInfo[0];
            final String referrer = referrerIntent.getStringExtra("referrer");
            if (referrer != null) {
                prefs.putString(REFERRER, referrer);
            }
        }

        // The event is forwarded whether or not a referrer was stored.
        for (ITrackingHelper tc : trackers) {
            tc.handleEvent(etType, extraInfo);
        }
    }

    public final void trackEvent(final int etType, final Object... extraInfo) {
        handleEvent(etType, extraInfo);
    }

    public final void track(final int etType, final Object... extraInfo) {
        handleEvent(etType, extraInfo);
    }

    public final void trackView(final int etType, final Object view) {
        handleEvent(etType, view);
    }

    public final void trackScreen(final int etType, final Object screen) {
        handleEvent(etType, screen);
    }

    /**
     * Enable/disable action not required to TrackingHelper on its own.
     */
    @Override
    public final void setTrackingAllowed(final boolean isAllowed) {
    	// let trackers decide if allowed
    }

    @Override
    public final String getReferrer() {
    	// Returns the referrer saved by handleEvent for code 26.
    	return prefs.getString(REFERRER);
    }
}
