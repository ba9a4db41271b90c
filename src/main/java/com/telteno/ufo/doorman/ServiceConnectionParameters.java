package com.telteno.ufo.doorman;

import com.telteno.ufo.PersistentStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Gets current connection parameters.
 * Method implementations require still providing API name and version string.
 */
public abstract class ServiceConnectionParameters
{
	protected PersistentStorage storage;

	protected ServiceConnectionParameters( PersistentStorage storage )
	{
		this.storage = storage;
	}

    /** Appends the respmod path and its request parameters,
     * which depend on settings.
     * @param includeTestCall True to append test mode parameters in the URI,
     * or false to leave them out.
     */
    public final void appendRespmodParams( StringBuilder result, boolean includeTestCall )
    {
        // Produces "/respmod?scan_riskware=1&scan_archives=0", then six "&name=0|1" flags, then
        // optionally "&test_call=1". Since '?' is already written, later parameters need
        // appendParams with first set to false.
        result.append("/respmod");

        result.append('?');
        result.append("scan_riskware=1");
        result.append('&');
        result.append("scan_archives=0");

        appendFlag(result, "allow_upstream_qos_component_telemetry", "ULSETT_a5");
        appendFlag(result, "allow_upstream_qos_service_telemetry", "ULSETT_a6");
        appendFlag(result, "allow_upstream_crash_trace", "ULSETT_a7");
        appendFlag(result, "allow_upstream_crash_dump", "ULSETT_a8");
        appendFlag(result, "allow_upstream_metadata", "ULSETT_a9");
        appendFlag(result, "allow_upstream_application_files", "ULSETT_a10");

        if ( includeTestCall )
        {
            result.append('&');
            result.append("test_call=1");
        }
    }

    /** Appends the test call parameter,
     * preceded by '?' if includeTestCall is true, otherwise by '&'.
     */
    public static final void appendTestCall( StringBuilder result, boolean includeTestCall )
    {
        // Start of parameters or later?
        if ( includeTestCall )
            result.append('?');
        else
            result.append('&');

        result.append("test_call=1");
    }

    /**
     * Appends a request parameter with the value 1 or 0
     * depending on the corresponding boolean setting.
     */
    private void appendFlag( StringBuilder result,
                             String param, String conf )
    {
    	// Every flag is always present. For example, a true setting gives
    	// "&allow_upstream_metadata=1".
    	result.append('&');
    	result.append(param);

        if ( storage.getBoolean(conf) )
        	result.append("=1");
        else
        	result.append("=0");
    }

    /**
     * Appends key-value pairs from a HashMap to a base URL.
     * Since some URLs already have parameters,
     * there is a parameter to add the first one with a ?,
     * and the following using &.
     */
    public static void appendParams( StringBuilder result, HashMap saved, boolean first )
    {
        String start;
        // Only the first pair gets '?' and the rest get '&'. Keys and values are appended as is,
        // and an empty map appends nothing. Order follows HashMap iteration, so {a=1, b=2} with
        // first set gives "?a=1&b=2" or "?b=2&a=1".
        for ( Map.Entry vals : (Set<Map.Entry>) saved.entrySet() )
        {
            start = (String) vals.getKey() + "=" + (String) vals.getValue();

            // Start of parameters or later?
            if ( first )
                result.append('?');
            else
                result.append('&');

            result.append( start );
            first = false;
        }
    }

    /** Returns the HTTP POST service url of the service identified by apiName and version.
     * May return null if no such service could be found.
     */
    public abstract String getServiceUrl( String apiName, String version )
    throws UltralightAuthNetworkException, UltralightAuthenticationException;

    /** Returns additional HTTP headers for HTTP requests,
     * as appropriate for the service identified by apiName and version.
     */
    public abstract HashMap getHeaders( String apiName, String version );

    /** Returns additional query parameters for HTTP requests,
     * as appropriate for the service identified by apiName and version.
     */
    public abstract HashMap getParams( String apiName, String version );


    /** Cancels getting any lookups being made, and prevents any further ones from being made. */
    public abstract void cancel();

    /** Reset cache so that items are refreshed at next query. */
    public abstract void resetCache();

}
