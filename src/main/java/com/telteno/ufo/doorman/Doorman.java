package com.telteno.ufo.doorman;

import android.text.TextUtils;

import com.telteno.ms.R;
import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.SettingException;
import com.telteno.ufo.http.HttpPostQuery;
import com.telteno.ufo.http.HttpPostQueryFactory;
import com.telteno.ufo.scanner.RetryHelper;
import com.telteno.ufo.telemetry.DoormanQueryReport;
import com.telteno.ufo.telemetry.FileScanReport;
import com.telteno.ufo.util.UseragentUtil;
import com.telteno.ufo.util.ssl.TlsUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the code for querying the Doorman service.
 * The service URL, headers and parameters of each API are taken
 * from the cached Doorman response.
 * */
public class Doorman extends ServiceConnectionParameters
{
    /** Delays between resending Doorman request in network error cases */
    private RetryHelper retryHelper;

    /** Helper object to synchronize access to certain member variables */
    private final Object lock = new Object();

    /** True once cancelled */
    private boolean cancelled;

    /**
     * True when the latest request ended in a network-type failure.
     */
    private boolean networkError;

	private final HttpPostQueryFactory queryFactory;

	/** Doorman base URL */
	private final URL serviceUrl;

	/** X509Certificate of parsed additional certificate, or null if none loaded */
    private final X509Certificate certificate;

    /**
     * The query in progress or last sent; cancel() disconnects it.
     */
    private HttpPostQuery currentQuery;

    /**
     * Each entry becomes one API name with its version under "request_apis".
     */
    private final ArrayList requestValues;

    /** Results of Doorman queries since last report. */
    private ArrayList responseCodes;
    private long queryCount;
    private long flaggedCount;
    private long errorCount;
    private long certificateErrors;

    private long responseBytes;

    private long waitTime;

	private long requestBytes;
	private long pendingTotal;
	private long connectTime;
	private long transferTime;

	/** Cached set of configs */
    private JSONObject cachedApis;

    private Doorman( PersistentStorage storage, String serviceUrl, HttpPostQueryFactory queryFactory, String additionalCertificateData,
    		ArrayList<DoormanServiceRequestValues> requestValues)
    throws CertificateException
    {
   		super( storage );
   		
        this.retryHelper = null;
        this.cancelled = false;
        this.networkError = false;

        this.queryFactory = queryFactory;

        // Fill ArrayList where query results will be stored
		responseCodes = new ArrayList();

		URL serviceUrlObject;
		try
		{
			// A malformed URL is kept as null instead of failing construction.
			serviceUrlObject = new URL( serviceUrl );

		} catch ( java.net.MalformedURLException e ) {
			serviceUrlObject = null;
		}
		this.serviceUrl = serviceUrlObject;

        // Parse additional certificate now if provided
        if ( TextUtils.isEmpty( additionalCertificateData ) )
        {
            this.certificate = null;
        }
        else
        {
        	try
            {
                this.certificate = TlsUtil.parsePemCertificate( additionalCertificateData );

            } catch ( java.security.cert.CertificateException e ) {
                this.certificateErrors++;
                throw e;
            }
        }

		// Synchronized with current settings
		loadSettings();

        this.requestValues = requestValues;
    }

    protected Doorman(String additionalCertificateData, ArrayList<DoormanServiceRequestValues> requestValues)
    		throws CertificateException
    {
    	this(PersistentStorage.getInstance(), additionalCertificateData, requestValues);
    }

    private Doorman( PersistentStorage storage, String additionalCertificateData,
    		ArrayList<DoormanServiceRequestValues> requestValues)
    throws CertificateException
    {
    	this(storage,
    			ScanManagerImpl.getAppContext().getString(R.string.ultralight_doorman_url),
        		new HttpPostQueryFactory(), additionalCertificateData, requestValues);
    }

    /** Retrieves starting values of configuration from
     * corresponding database entries
     */
    private void loadSettings()
    {
		// Settings are stored in JSON format
        try
        {
            // A missing setting and unparsable JSON both leave an empty cache.
            cachedApis = new JSONObject(storage.getString("ULSETT_z18"));
		} catch ( SettingException e ) {
			cachedApis = new JSONObject();//{}
		} catch ( JSONException e ) {
			cachedApis = new JSONObject();//{}
		}
    }

    /**
     * Checks if api/version has expired and calls for a new doorman query if is the case.
     * Previous RetryHelpers are cleared before searching for a new configuration.
     * @param apiName Name of the configuration, for example "scan"
     * @param version Version of the configuration, for example "1"
     */
    private void refreshIfExpired( String apiName, String version )
    {
    	// Refresh begins once half the lifetime has passed, so a new configuration is normally
    	// fetched while the old one is still valid. A missing entry yields 0, which always
    	// triggers a request.
    	if ( System.currentTimeMillis() > getHalfExpiry( apiName, version ) )
        {
            if ( retryHelper == null )
                retryHelper = new RetryHelper();

            // Clear previous
            if ( retryHelper.sleepingThread != null )
                retryHelper.sleepingThread.interrupt();
            // The retry state is reset before and after the request. This way each refresh starts
            // with retriesLeft equal to delays.length and no leftover waiting thread.
            retryHelper.retriesLeft = retryHelper.delays.length;
            retryHelper.sleepingThread = null;

            sendRequest( retryHelper );

            if ( retryHelper.sleepingThread != null )
                retryHelper.sleepingThread.interrupt();
            retryHelper.retriesLeft = retryHelper.delays.length;
            retryHelper.sleepingThread = null;
        }
    }

    /**
     * Returns the halfExpires value of one specific configuration.
     * HalfExpires is usually half of Expires period.
     * Refreshing of the corresponding configuration is attempted automatically after halfExpires period has passed.
     * @param apiName Name of the configuration, for example "scan"
     * @param version Version of the configuration, for example "1"
     * @return The halfExpires value of requested configuration, or 0 if not found
     */
    private long getHalfExpiry( String apiName, String version )
    {
    	// An API absent from memory triggers a reload from storage before the lookup.
    	if ( !cachedApis.has( apiName ))
    	{
    		loadSettings();
    	}

    	try
    	{
    		return cachedApis.getJSONObject( apiName ).getJSONObject( version ).getLong( "halfexpires" );

		} catch ( org.json.JSONException e ) {
			return 0;
		}
    }

    /**
     * Checks if api/version is expired.
     * If expired, means that the api/version must be requested to doorman again.
     * Note that this function only looks at the API's "expires"
     * value, not at "halfexpires".
     * @param apiName Name of the API
     * @param version Version of the API
     * @return true if the API is expired, false if not
     */
    private boolean isExpired( String apiName, String version )
    {
    	try
    	{
    		// A missing API, version or "expires" value counts as expired. Only an expiry later
    		// than now returns false.
    		long expires = cachedApis.getJSONObject( apiName ).getJSONObject( version ).getLong( "expires" );
            if ( System.currentTimeMillis() < expires )
                return false;

    	} catch ( org.json.JSONException e ) {
        }

        return true;
    }

    @Override
    public final String getServiceUrl( String apiName, String version )
    throws UltralightAuthNetworkException, UltralightAuthenticationException
    {
        // Reset cancel operation
		cancelled = false;

        refreshIfExpired( apiName, version );

        // If no data, fail
        if ( isExpired( apiName, version ) )
        {
            // networkError holds the outcome of the request just sent by refreshIfExpired and
            // decides which exception the caller gets.
            if ( networkError )
            {
                throw new UltralightAuthNetworkException( "Network error" );

            } else {
                throw new UltralightAuthenticationException( "No service" );
            }
        }

        StringBuilder serviceUrl = new StringBuilder();
        try
        {
            // A missing "service_url" leaves the builder empty, so an empty string is returned
            // instead of null or an exception.
            serviceUrl.append( cachedApis.getJSONObject(apiName)
                                         .getJSONObject(version)
                                         .getString("service_url") );
        } catch ( Exception e ) {}
        return serviceUrl.toString();
    }

	@Override
    public final HashMap getHeaders( String apiName, String version )
    {
        return getSection( apiName, version, "headers" );
    }

	@Override
    public final HashMap getParams( String apiName, String version )
    {
        return getSection( apiName, version, "params" );
    }

    /**
     * Refreshes when half-expired but never checks full expiry. Values are copied as strings, and
     * a missing API, version or section gives an empty map.
     */
    private HashMap getSection(String apiName, String version, String section) {
        // NOTE: This allows use of expired tokens
        refreshIfExpired( apiName, version );

        HashMap result = new HashMap();
        try
        {
            JSONObject obj = cachedApis.getJSONObject(apiName)
                                       .getJSONObject(version)
                                       .getJSONObject(section);
            Iterator<String> iterator = obj.keys();
            while ( iterator.hasNext() )
            {
                String key = iterator.next();
                result.put( key, obj.getString(key) );
            }
        } catch ( org.json.JSONException e) {}
        return result;
    }

	/**
	 * Send a Doorman query to obtain an update of the settings.
	 * If a retry is needed the query is sent again
	 * once the waiting time has expired.
	 * Once response is parsed, its content is written in persistent storage.
	 */
    private void sendRequest( RetryHelper retryHelper )
    {
        // Checked under the same lock cancel() uses; once cancelled, no request is sent.
        synchronized( lock )
        {
            if( cancelled )
            	return;
        }

        // Reset on every attempt, including recursive retries, so it reflects the latest attempt
        // only.
        networkError = false;

        try
        {
            if ( serviceUrl != null )
                serviceUrl.getHost();

            String userAgent = UseragentUtil.buildUserAgent( ScanManagerImpl.getAppContext() );

            HttpPostQuery query = HttpPostQueryFactory.create(
                    serviceUrl, 10000,
                    "", null, userAgent, certificate );
            synchronized( lock )
            {
                if( cancelled )
                    return;
                currentQuery = query;
            }

        	String content = buildRequest(userAgent).toString();

            int result = currentQuery.executePost(content, 0);

            recordResult();

            // 102 clears the cached settings, 104 may be retried, 0 is success
            if ( 102 == result )
            {
                // Empties both the in-memory cache and the stored copy, so every API then counts
                // as expired.
                cachedApis = new JSONObject();//"{}"
                storage.setString("ULSETT_z18", cachedApis.toString());

            } else {

                // A 104 result recurses into sendRequest while retries remain and the wait
                // succeeds. After the nested call returns, this frame stops; otherwise it runs
                // the error handling below with its own result.
                if ( 104 == result )
                {
                    if ( !cancelled && (retryHelper.retriesLeft > 0) && retryHelper.waitForRetry() )
                    {
                        // Item failed, retry
                        sendRequest( retryHelper );
                        return;
                    }
                }

                if ( 0 != result )
                {
                    errorCount++;

                    // 400, 429 and any status outside 5xx set networkError. 403 leaves it false,
                    // so getServiceUrl reports "No service". Only 5xx responses are retried here,
                    // and that retry ignores the cancelled flag.
                    switch ( currentQuery.responseCode )
                    {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    	networkError = true;
                        //"Header incorrect" or "Unable to parse content correctly"
                        break;

                    case 429:
                        // "Usage request limit reached"
                    	networkError = true;
                    	
                        break;

                    case HttpURLConnection.HTTP_FORBIDDEN:
                        // "Access denied"
                        break;

                    default:
                        if ( ( currentQuery.responseCode >= 500 ) &&
                             ( currentQuery.responseCode <= 599 ) )
                        {
                            networkError = true;
                            
                            if ( (retryHelper.retriesLeft > 0 ) && retryHelper.waitForRetry() )
                            {
                                // Item failed, retry
                                sendRequest( retryHelper );
                            }

                        } else {
                        	networkError = true;
                        }
                    }

                } else {
                    // Only a zero result parses a response body.
                    parseResponse( currentQuery.response.toString() );
                }
            }

        } catch ( MalformedURLException e ) {

        } catch ( UnknownHostException e ) {
        	networkError = true;

        } catch ( IOException e ) { // InterruptedIOException included
        }
    }

    /**
     * Converts each version's "ttl", in seconds, into absolute millisecond "expires" and
     * "halfexpires" values. Null or malformed JSON returns false and leaves the cache unchanged.
     */
    private boolean parseResponse(String response)
    {
        if( response == null )
        	return false;

        try
        {
            JSONObject responseJson = new JSONObject( response );

            JSONObject newSettings = new JSONObject();
            JSONObject allowedApis = responseJson.getJSONObject("allowed_apis");
            Iterator<String> availableApis = allowedApis.keys();

            // Determine all available APIs from the request
            // Copy values from input, but edit
            //   - and add creation timestamps.
            while ( availableApis.hasNext() )
            {
                String apiName = availableApis.next();
                JSONObject apiValues = allowedApis.getJSONObject(apiName);
                JSONObject newApiValues = new JSONObject();

                Iterator<String> apiVersions = apiValues.keys();
                while ( apiVersions.hasNext() )
                {
                    String apiVersion = apiVersions.next();
                    JSONObject versionValues = apiValues.getJSONObject(apiVersion);

                    long ttl = versionValues.getLong("ttl");
                    // Example: ttl 3600 read at time T gives expires T + 3,600,000.
                    long expiry = System.currentTimeMillis() + (1000*ttl); // Set expiry to milliseconds from now
                    // Integer division, so ttl 3601 gives halfexpires T + 1,800,500.
                    long halfExpiry = System.currentTimeMillis() + (1000*ttl/2); // Set halfexpiry to milliseconds from now

                    // Add expiry, remove ttl
                    versionValues.remove("ttl");
                    versionValues.put("expires", expiry);
                    versionValues.put("halfexpires", halfExpiry);

                    // Copy to output the token for this version
                    newApiValues.put(apiVersion, versionValues);
                }

                // Copy to output the created api (with versions and values filled)
                newSettings.put(apiName, newApiValues);
            }

            // The version objects were edited in place, so the stored text already carries
            // "expires" and "halfexpires" in place of "ttl".
            storage.setString("ULSETT_z18", allowedApis.toString());
            cachedApis = newSettings;

		} catch ( JSONException e ) {
			return false;
		}

        return true;
    }

    /**
     * Builds {"request_apis", "credentials", "client_name", "auth_type"}. A JSONException stops
     * filling early. For example, an unknown auth type leaves only "request_apis".
     */
    private JSONObject buildRequest(String userAgent)
    {
        JSONObject result = new JSONObject();//"{}"

        try
        {
        	JSONObject apis = new JSONObject();//"{}"

            Iterator<DoormanServiceRequestValues> iter = requestValues.iterator();
            while ( iter.hasNext() )
            {
                DoormanServiceRequestValues requestValue = iter.next();
                JSONObject apiObj = new JSONObject();
                apiObj.put("version", requestValue.version);
                apis.put(requestValue.apiName, apiObj);
            }
            result.put("request_apis", apis);

            // Add available credentials: auth type 0 is simple, 1 is license
            long authType = storage.getLong("ULSETT_z27");
            JSONObject credentials = new JSONObject();//"{}"
            // The same two settings are sent as username and password_sha1 for type 0, and as
            // domain and id for type 1.
            if ( authType == 0L )
            {
                credentials.put("username", storage.getString("ULSETT_z13"));
                credentials.put("password_sha1", storage.getString("ULSETT_z14"));

            } else if ( authType == 1L ) {
                credentials.put("domain", storage.getString("ULSETT_z13"));
                credentials.put("id", storage.getString("ULSETT_z14"));

            } else {
                throw new org.json.JSONException("Could not specify a valid auth type.");
            }
            result.put("credentials", credentials);

            result.put("client_name", userAgent);
            // Only types 0 and 1 reach this line, because other types throw above.
            result.put("auth_type", ( authType == 1L ? "license" : "simple" ));

		} catch ( org.json.JSONException e ) {
			// Do nothing
        }

        return result;
    }

	@Override
    public final void cancel()
	{
		// Sets the flag, disconnects any in-flight connection and interrupts a retry wait, all
		// under lock. The query lock is taken inside it.
		synchronized( lock )
		{
			// Prevent any future sleeps/network activities
			cancelled = true;

            if ( this.currentQuery != null )
            {
                HttpPostQuery query = currentQuery;
                synchronized( query )
                {
                	query.cancelled = true;
                	if ( query.connection != null )
                		query.connection.disconnect();
                }
            }

            // Interrupt a pending wait before retry
            if ( retryHelper != null )
            {
                if ( retryHelper.sleepingThread != null )
                    retryHelper.sleepingThread.interrupt();
            }
        }
	}

	@Override
	public final void resetCache()
	{
        // Both copies become empty, so every API reads halfexpires 0 and the next lookup sends a
        // request.
        this.cachedApis = new JSONObject();//"{}"
        storage.setString("ULSETT_z18", cachedApis.toString());
	}

	/**
	 * Records the response code and statistics of the current query.
	 */
	private void recordResult()
	{
		// Called once per executed query, including each recursive retry.
		responseCodes.add( Integer.valueOf( currentQuery.responseCode ) );

		queryCount++;

		boolean timedOut = currentQuery.timedOut;
		if ( timedOut )
		{
			flaggedCount++;
		}

		requestBytes += currentQuery.socketTimeoutCount;

		responseBytes += currentQuery.eofErrorCount;

	    connectTime += currentQuery.keyManagementErrors;
	    waitTime += currentQuery.keyStoreErrors;
	    transferTime += currentQuery.noSuchAlgorithmErrors;
	}

	/**
	 * Write response codes of Doorman queries,
	 * along with the number of failures of those requests,
	 * to a FileScanReport object.
	 * They are then cleared.
	 * @param report A FileScanReport object receiving the information
	 */
	public final void fillReport( FileScanReport report )
	{
		ArrayList responsesCopy;
		long queriesCopy;
		long flaggedCopy;
		long failuresCopy;
		long requestBytesCopy;
		long responseBytesCopy;
		long connectTimeCopy;
		long transferTimeCopy;
		long certificateErrorCopy;

		// Passes the totals since the last call to the report, creating its DoormanQueryReport on
		// first use and accumulating afterwards, then zeroes the counters.
		responsesCopy = responseCodes;
		queriesCopy = queryCount;
		flaggedCopy = flaggedCount;
		failuresCopy = errorCount;
		requestBytesCopy = requestBytes;
		responseBytesCopy = responseBytes;
		connectTimeCopy = connectTime;
		transferTimeCopy = transferTime;
        certificateErrorCopy = certificateErrors;

		if ( report.doormanReport == null )
		{
			report.doormanReport = new DoormanQueryReport(
				responsesCopy, queriesCopy, flaggedCopy, failuresCopy,
				requestBytesCopy, responseBytesCopy, connectTimeCopy, transferTimeCopy, certificateErrorCopy
			);

		} else {
			report.doormanReport.accumulate(
				responsesCopy, queriesCopy, flaggedCopy, failuresCopy,
				requestBytesCopy, responseBytesCopy, connectTimeCopy, transferTimeCopy, certificateErrorCopy
			);
		}

		queryCount = 0;
		flaggedCount = 0;
		errorCount = 0;
		responseCodes.clear();
		requestBytes = 0;
		pendingTotal = 0;
		responseBytes = 0;
		connectTime = 0;
		waitTime = 0;
		transferTime = 0;
        certificateErrors = 0;
	}
}
