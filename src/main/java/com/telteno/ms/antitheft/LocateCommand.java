/*
 * Remote locate command. It listens to the supported GPS and network providers for up to five
 * minutes, or until one fix is accurate enough or every provider has reported. It then picks the
 * best fix, falling back to last known locations and then to the location stored in the database.
 * The reply is either machine-readable coordinates, for requests with a body, or a map-link text,
 * and it is sent through the request. start() first sends an immediate acknowledgement for body
 * requests, and may lock the device before listening. All callbacks run on the command's handler
 * looper, so the shared map and flag are touched by one thread only.
 */
package com.telteno.ms.antitheft;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.telteno.common.DeviceInformation;
import com.telteno.core.feature.Feature;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

class LocateCommand extends ATCommand implements LocationListener
{
	private final String tag3 = "LocateCommand";
	/**
	 * Forces the lock check in start() and adds the device-located header to the reply.
	 */
	private final boolean forced;
	private final MsLocationManager locationManager;
	private Location location;

	/**
	 * 300000 ms, five minutes: the longest time execute() waits for fixes before the timeout task
	 * ends the search.
	 */
	private final int timeWindowMillis = 300000;
	/**
	 * Compared with Location.getAccuracy(), which is in meters; a fix within 50 m ends the search
	 * at once.
	 */
	private final int accuracyThreshold = 50;

	private final String mapUrlFormat = "http://maps.google.com/maps?q=loc:%.5f,%.5f&z=14";

	/**
	 * Source codes sent in the coordinate reply: 0 unknown provider, 1 GPS, 2 network.
	 */
	private final int sourceNone = 0;	
	private final int sourceGps = 1;
	private final int sourceNetwork = 2;

	/**
	 * Keys are the providers supported when the command was built. A null value means that
	 * provider has not reported yet, and finishLocate() and onLocationChanged() rely on this.
	 */
	private final HashMap<String, Location> providerLocations = new HashMap<String, Location>(2);
    private final Runnable timeoutTask;
	/**
	 * True only between execute() and finishLocate(); updates that arrive outside this window are
	 * ignored.
	 */
	private boolean waitingForFix = false;
	
    protected final Context context;

	private LocateCommand(Context context, ATCommandRequest request, boolean forced)
	{
		super(request);
		
		final LocateCommand locateCommand = this;

        // Posted on the handler by execute(), so a timeout finishes the search on the same thread
        // as the location updates.
        this.timeoutTask = new Runnable()
        {
            @Override
            public void run() 
            {
                locateCommand.finishLocate();
            }
        };
		
        this.context = context;		

		this.forced = forced;
		
		this.locationManager = new MsLocationManager();
		
		if (this.locationManager.isProviderSupported(LocationManager.GPS_PROVIDER))
		{
			this.providerLocations.put(LocationManager.GPS_PROVIDER, null);
		}
				
		if (this.locationManager.isProviderSupported(LocationManager.NETWORK_PROVIDER))
		{
			this.providerLocations.put(LocationManager.NETWORK_PROVIDER, null);
		}
	}

	LocateCommand(MobileSecurityApplication application, ATCommandRequest request, boolean forced)
	{
		this((Context) application, request, forced);
	}

	@Override
	void start()
	{
		// acknowledge the request with a timestamped reply
		
		String body = request.body;
		// Acknowledges a body request before any location work. The responser gets no listener, so
		// this send does not finish the command.
		boolean sendNotification = (body != null && body.length() > 0);
		
		if (sendNotification ==true)
		{		
			ATCommandRequest.StringBuilderWithDelimiter sb = request.new StringBuilderWithDelimiter();
			sb.append("ATMSGREC")
				.append(request.formatTimestamp(Calendar.getInstance().getTimeInMillis()));
			
			RequestResponser rs = new RequestResponser(request.address, sb.toString(), null);
			
			rs.sendResponse(true);
		}
		
        boolean isKindle = Feature.PARENTAL_CONTROL.isEnabled(context) && Feature.PARENTAL_CONTROL.isActive(context);
        
        int sdkVersion = DeviceInformation.getSdkVersion();
        // On SDK 19 and above, the lock check runs unless parental control is both enabled and
        // active.
        boolean isJellyBeanWithoutLocationServices = sdkVersion >= 19 && !isKindle;

        
		if (this.forced == true || isJellyBeanWithoutLocationServices)
		{
			checkLocked();
		}
		else
		{		
			this.handler.sendEmptyMessage(320);
		}
	}
	
	@Override
	final void onStop()
	{
		// Stopping early still sends a reply, using whatever was collected so far.
		this.finishLocate();
	}

	@Override
	protected boolean canFinish(boolean success)
	{		
		// Locate requests never finish here, whatever the delivery result.
		return false;
	}
	
	@Override
	protected final void execute()
	{
		// Without providers there is nothing to wait for.
		if (this.providerLocations.isEmpty())
		{
			this.finishLocate();			
			return;
		}
		
		// Set before the updates are requested so that a fix delivered right away is accepted.
		this.waitingForFix = true;
		for (String provider : this.providerLocations.keySet())
		{
			// Passing the handler's looper delivers the updates on the command's own thread.
			this.locationManager.requestUpdates(provider, this, handler.getLooper());
		}
		
		this.handler.postDelayed(this.timeoutTask, this.timeWindowMillis);
	}	
	
	/**
	 * Reached by timeout, by an accurate fix, when every provider has reported, or by onStop(). It
	 * stops the updates and the timeout before choosing a location and sending the reply.
	 */
	private void finishLocate()
	{
		this.waitingForFix = false;
		
		this.locationManager.removeUpdates(this);
		this.handler.removeCallbacks(this.timeoutTask);
		
		// Pick from the received provider locations, falling back to the last known ones.
		final Location pickedFixOfListeners = pickBetterLocation(
						this.providerLocations.get(LocationManager.NETWORK_PROVIDER),
						this.providerLocations.get(LocationManager.GPS_PROVIDER)
						);

		this.location = pickedFixOfListeners;

		if (pickedFixOfListeners == null)
		{
			final Location pickedFixOfLastKnown = pickBetterLocation(
					this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
					this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
					);

			this.location = pickedFixOfLastKnown;
		}
		
		// Do we use location from db? If so, we will provide timestamp of that location also.
		boolean useLocationFromDb = false;
		
		// Nothing to work with if fix is -still- -null-, use fix from db.
		if (this.location == null)
		{
			// The stored location comes from saveLocation() calls made by earlier fixes. Only this
			// fallback marks the reply as coming from the database, so the reply includes the
			// fix's own time.
			this.location = RemoteATDatabase.getInstance().loadLocation();
			useLocationFromDb = this.location != null;
		}
		
		String message = buildLocationText(this.location, useLocationFromDb);
		
		boolean sendNotification = request.body != null && request.body.length() > 0;

		// For body requests the reply timestamp is the fix's own time; otherwise, or with no fix
		// at all, it is the current time.
		if (sendNotification == true && this.location != null)
		{
			this.request.sendResponse(message, this.location.getTime(), this);
		}
		else
		{
			this.request.sendResponse(message, Calendar.getInstance().getTimeInMillis(), this);
		}
	}	
	

	private String buildLocationText(Location location, boolean fromDatabase)
	{
		Context context = MobileSecurityApplication.getInstance();	
		String body;
		
		if (location == null)
		{
			// With no location, the text depends on the SDK level and on whether any provider was
			// supported at all.
			if (DeviceInformation.getSdkVersion() < 19)   
			{
                if (providerLocations.isEmpty())
                {
                    // Location disabled
                    body = context.getString(R.string.location_disabled);
                }
                else
                {
                    // Unable to find location 
                    body = context.getString(R.string.unable_to_locate);
                }
            }
			else
            {
                if ( providerLocations.isEmpty())
                {
                    body = context.getString(R.string.location_retrieval_sb_disabled);
                }
                else
                {
                    body = context.getString(R.string.poor_signal);
                }   
            }
		}
		else
		{
			boolean sendLocationDataStrings = request.body != null && request.body.length() > 0;

			if (sendLocationDataStrings == true)
			{
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				double altitude = location.getAltitude();
				
				int locationSource = sourceNone;
				
				if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) 
				{
					locationSource = sourceGps;
				}
				else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
				{
					locationSource = sourceNetwork;
				}

                // Locale.US keeps '.' as the decimal separator, and %f prints six decimals, e.g.
                // "60.100000;24.900000;12.000000;1" for a GPS fix.
                body = String.format(Locale.US, "%f;%f;%f;%d", latitude, longitude, altitude, locationSource);
            }
            else
            {
                // Requests without a body get a human-readable text containing a map link.
                String url = buildMapUrl(location); 
                
                if (DeviceInformation.getSdkVersion() < 19) // Version 4.3 and less    
                {  
                    // A location from the database carries its own recorded time, formatted as
                    // yyyy-MM-dd HH:mm, so the reader knows it may be stale.
                    if (fromDatabase)
                    {
                        Date date = new Date(location.getTime());
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                                Locale.US);
                        
                        body = context.getString(R.string.location_from_db, format.format(date), url);
                    }
                    else
                    {
                        body = context.getString(R.string.location_known_to_be, url);
                    }
                }
                else
                {
                    if (fromDatabase) // last known location
                    {
                        Date date = new Date(location.getTime());
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                                Locale.US);
                        
                        body = context.getString(R.string.location_was_here, format.format(date), url);
                    }
                    else
                    {
                        body = context.getString(R.string.location_is_here, url);    
                    }
                }
            }
		}

		// The header holds the device identifier and the current time, and is joined to the body
		// with a single space.
		if (this.forced == true)
		{
			Date currentDate = new Date();
			SimpleDateFormat format = new SimpleDateFormat(
			        "yyyy-MM-dd HH:mm",
					Locale.US);

			String header = String.format(context.getString(R.string.device_located), DeviceInformation.getDeviceIdentifier(context), format.format(currentDate));
			body = String.format("%s %s", header, body);
		}

		return body;
	}
	
	/**
	 * A fix that is more than 300000 ms newer wins. Otherwise a fix with accuracy beats one
	 * without; if neither has accuracy the newer wins, and if both do the smaller accuracy wins,
	 * with A taking ties. For example, A at time 0 and B at 400000 gives 100000 > 0, so B wins. A
	 * at 0 with accuracy 30 and B at 60000 with accuracy 10 gives B.
	 */
	private static Location pickBetterLocation(Location locationA, Location locationB)
	{
		if (locationA != null && locationB == null)
		{
			return locationA;
		}
		else if (locationA == null && locationB != null)
		{
			return locationB;
		}
		else if (locationA == null && locationB == null)
		{
			return null;
		}


		final long timeDeltaA = locationA.getTime() - 300000L;
		final long timeDeltaB = locationB.getTime() - 300000L;
		
		if (timeDeltaA > locationB.getTime())
		{
			return locationA;
		}
		else if (timeDeltaB > locationA.getTime())
		{
			return locationB;
		}

		final boolean aHasAccuracy = locationA.hasAccuracy();
		final boolean bHasAccuracy = locationB.hasAccuracy();
		
		if (aHasAccuracy && !bHasAccuracy)
		{
			return locationA;
		}
		else if (!aHasAccuracy && bHasAccuracy)
		{
			return locationB;
		}
		else if (!aHasAccuracy && !bHasAccuracy)
		{
			return locationA.getTime() >= locationB.getTime() ? locationA : locationB;
		}

		
		return locationA.getAccuracy() <= locationB.getAccuracy() ? locationA : locationB;
	}

	/**
	 * Coordinates are printed to five decimals with Locale.US, at zoom 14.
	 */
	private static String buildMapUrl(Location location)
	{
		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();

		return String.format(Locale.US, "http://maps.google.com/maps?q=loc:%.5f,%.5f&z=14", latitude, longitude);
	}

	@Override
	public void onLocationChanged(Location location)
	{		
		// Updates may still arrive after listening has finished.
		if (!this.waitingForFix)
		{
			return;
		}
		
		// Overwrites the provider's earlier fix, so the map always holds the latest fix from each
		// provider.
		this.providerLocations.put(location.getProvider(), location);
		
        // Every accepted fix is stored, so a later request with no live fix can still fall back to
        // it.
        RemoteATDatabase.getInstance().saveLocation(location);
		
		if (location.hasAccuracy() && location.getAccuracy() <= accuracyThreshold)
		{
			finishLocate();
			return;
		}

		// Every provider has reported, so report the best one found.
		if (!this.providerLocations.values().contains(null))
		{
			// Ends the search once no provider's entry is still null.
			finishLocate();
		}
		
	}

	/**
	 * No-op: a disabled provider does not end the search; the timeout still does.
	 */
	@Override
	public void onProviderDisabled(String provider)
	{

	}

	@Override
	public void onProviderEnabled(String provider)
	{

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{

	}
}
