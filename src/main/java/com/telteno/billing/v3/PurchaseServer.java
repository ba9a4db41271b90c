/*
 * Base client for a purchase-verification HTTP service, with subclasses that supply product
 * listing and purchase checks. The static factory picks the subclass from a numeric server type.
 * Subclasses call request, which runs doRequest and repeats it only for connection-level failures.
 * doRequest builds the URL from the base URL, app code, method and an optional uuid query, sends
 * the JSON body, and reads the reply. It turns each failure into an IabException with its own
 * negative code.
 */
package com.telteno.billing.v3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseServer {
	private String baseUrl = null;
	private String appCode = null;
	protected String apiKey = null;
	protected String deviceId = null;
	boolean enabled = true;
	protected HashMap cache = null;
	
	protected PurchaseServer(String baseUrl, String appCode, String apiKey, String deviceId) {
		this.baseUrl = baseUrl;
		this.appCode = appCode;
		this.apiKey = apiKey;
		this.deviceId = deviceId;
	}

	/**
	 * Type 1 builds a server from the URL alone, and that server fixes its own app code. Type 2
	 * passes all four settings on, and any other number throws.
	 */
	public static PurchaseServer create(String serverUrl, int serverType, String appCode, String apiKey, String deviceId) {
		switch(serverType) {
			case 1:
				return new RNDPurchaseServer(serverUrl);
			case 2:
				return new IAPSPurchaseServer(serverUrl, appCode, apiKey, deviceId);
			default:
				throw new RuntimeException("Purchase server type is not known: " + serverType);
		}
	}

	protected abstract boolean verifyPurchase(String signedData, String signature, String signerIdentifier);
	protected abstract LinkedList getProductIds() throws IabException;
	
	// Retries up to 10 times, but only while no valid response code was received
	protected final JSONObject request(String method, JSONObject request, String appkey) throws IabException {
    	IabException excpetion = null;
    	// The loop makes at most ten attempts with a 5 second pause between them, so the pauses
    	// add up to no more than 45 seconds on top of the connection timeouts.
    	for (int i=0;i<10;i++) {
    		try {
    			JSONObject response = doRequest(method, request, appkey);
    			return response;
    		}
    		
    		catch (IabException e) {
    			excpetion = e;
    			// Only -2005 (no valid response code, or an I/O failure) is retried. HTTP errors,
    			// bad JSON and malformed URLs are thrown at once.
    			if (e.result.responseCode != -2005) {
    				throw e;
    			} else if (i == 9) {
    				break;
    			}
    		}
    		
    		try {
    			// An interrupt during the pause is swallowed, and the loop goes on to the next
    			// attempt.
    			Thread.sleep(5 * 1000);
    		} catch (InterruptedException e) {
    		}
    	}
    	
		// Here the loop has ended through the break after the tenth -2005 failure, so that last
		// exception is rethrown.
		if (excpetion != null) throw excpetion;
		return null;
	}
    
    private JSONObject doRequest(String method, JSONObject request, String appkey) throws IabException {
    	HttpURLConnection urlConnection = null;
    	OutputStream os = null;
    	InputStream is = null;
    	try {
    		// An appkey is accepted only with the "product" method. Otherwise junit throws an
    		// AssertionFailedError, an Error that none of the catch blocks below handle.
    		Assert.assertFalse(appkey != null && !method.equals("product"));
    		
    		String uuid = appkey == null ? "" :  "?uuid=" + appkey;
    		URL url = new URL(String.format("%s/%s/%s/%s", baseUrl, appCode, method, uuid));

    		urlConnection = (HttpURLConnection) url.openConnection();
    		boolean isSecure = url.getProtocol().toLowerCase().equals("https");

    		// Enabling output makes HttpURLConnection send a POST. Without a body the call stays a
    		// GET.
    		if (request != null) {
    		    urlConnection.setDoOutput(true);
    		}
    		
    		urlConnection.setRequestProperty("Content-Type", "application/json");
    		urlConnection.setConnectTimeout(60000);
    		urlConnection.setReadTimeout(60000);

    		if (request != null) {
    	    	String postText = request.toString();
    		    os = urlConnection.getOutputStream();
        		os.write(postText.getBytes("UTF-8"));
    		}
    			
    		int responseCode = urlConnection.getResponseCode();
    		if (responseCode == -1) {
            	// -1 means no valid HTTP response could be parsed
	            throw new IabException(-2005, "no valid response code, connection break or froyo keepalive bug");
	        }
    		
    		//get response body
    		is = responseCode == 200 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
    		// readLine drops line terminators, so the body's lines are joined with nothing between
    		// them. The reader uses the platform default charset.
    		StringBuilder response = new StringBuilder();
    		BufferedReader in = new BufferedReader(new InputStreamReader(is));
    		while (true) {
    			String line = in.readLine();
    			if (line == null) {
    				break;
    			}
    			response.append(line);
    		}
    		
    		String responseBody = response.toString();
    	
    		// Any status other than 200, including other 2xx codes, is an error, and the body
    		// becomes the exception message.
    		if (responseCode != 200) {
    			throw new IabException(-2001, responseBody);
    		}
    		
			JSONObject json = new JSONObject(responseBody);
			
    		return json;
    		
    	} catch (MalformedURLException e) {
			// A malformed URL gets -2006 and an I/O failure gets -2005, which makes the call
			// retryable. A body that is not a JSON object gets -2002.
			throw new IabException(-2006, e.toString());
    	} catch (IOException e) {
            throw new IabException(-2005, e.toString());
        } catch (JSONException e) {
        	throw new IabException(-2002, e.toString());
        } finally {
        	// The streams and the connection are released on every path, including the exception
        	// paths. Close failures are only printed.
        	if (os != null) { try { os.close(); } catch(IOException e) { e.printStackTrace(); }}
        	if (is != null) { try { is.close(); } catch(IOException e) { e.printStackTrace(); }}
        	if (urlConnection != null) { urlConnection.disconnect(); }
        }
    }
}
