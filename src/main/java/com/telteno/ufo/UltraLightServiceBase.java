package com.telteno.ufo;

import android.app.Notification;
import android.app.Service;

/*
 * UltraLightServiceBase provides support for controlling the foreground state
 * of the service.
 */
public abstract class UltraLightServiceBase extends Service
{
	/*
	 * Used by methods that can lower the foreground state to decide whether it
	 * is ok to do it or not.
	 */
	boolean isForeground;

	/*
	 * Used to initiate onCreate() of android framework.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/*
	 * Promotes this service to be a foreground service.
	 */
	public final void promoteToForeground(Notification notification)
	{
		/*
		 * The actual foreground state is left untouched while the flag is set.
		 */
		if (!ScanManagerImpl.running)
		{
			// The fixed id 342424 means a later call replaces the same notification instead of
			// adding a new one.
			super.startForeground(342424, notification);
		}
		isForeground = true;
	}

	/*
	 * Stops the foreground state of this service.
	 */
	public final void endForeground()
	{
		if (!ScanManagerImpl.running)
		{
			super.stopForeground(true);
		}
		isForeground = false;
		// This is called even when stopForeground was skipped, so the subclass sees isForeground
		// already false and may stop itself.
		onForegroundStopped();
	}

	/*
	 * Enables subclasses to react to the fact that this service is no longer in
	 * foreground state.
	 */
	protected abstract void onForegroundStopped();
}
