/*
 * Supplies connection parameters that carry no data: cancel and resetCache do nothing, each header
 * or parameter call returns a new empty map, and every API name gets a null service URL.
 */
package com.telteno.ufo.doorman;

import com.telteno.ufo.PersistentStorage;

import java.util.HashMap;

/**
 * Connection parameters that provide no service URL
 * and empty headers and parameters.
 */
public class ConfigurationServiceConnectionParameters extends ServiceConnectionParameters
{
    /** Returns a new instance */
    protected ConfigurationServiceConnectionParameters()
    {
        // The inherited appendRespmodParams reads its flag settings from this shared storage
        // instance.
        super( PersistentStorage.getInstance() );
    }

	@Override
	public final void cancel() {}

	@Override
	public final void resetCache() {}

	@Override
	public final HashMap getHeaders( String apiName, String version )
	{
		return new HashMap();
	}

	@Override
	public final HashMap getParams( String apiName, String version )
	{
		return new HashMap();
	}

	@Override
	public final String getServiceUrl( String apiName, String version )
	{
		// Every branch returns null, so apiName never changes the result.
		if ( "lorsp".equals( apiName ) )
			return null;

		if ( "scan".equals( apiName ) )
			return null;

		return null;
	}
}
