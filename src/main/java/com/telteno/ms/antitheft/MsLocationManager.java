package com.telteno.ms.antitheft;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * The system location service as the locate command uses it. A provider counts as supported when
 * it exists and is enabled.
 */
class MsLocationManager
{
	private final LocationManager locationManager;

	MsLocationManager()
	{
		this.locationManager = (LocationManager) MobileSecurityApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
	}

	boolean isProviderSupported(String provider)
	{
		return this.locationManager.getProvider(provider) != null && this.locationManager.isProviderEnabled(provider);
	}

	void requestUpdates(String provider, LocationListener listener, Looper looper)
	{
		this.locationManager.requestLocationUpdates(provider, 0L, 0.0f, listener, looper);
	}

	void removeUpdates(LocationListener listener)
	{
		this.locationManager.removeUpdates(listener);
	}

	Location getLastKnownLocation(String provider)
	{
		return this.locationManager.getLastKnownLocation(provider);
	}
}
