/*
 * Builds a request URL that carries an API key and fixed query parameters, then sends it as an
 * empty POST through HttpPostQuery, returning the response body only when the query status is 1.
 */
package com.telteno.lightorsp;

import android.os.SystemClock;

import com.telteno.http.BaseRequest;
import com.telteno.http.HttpPostQuery;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

public class LorspRequest extends BaseRequest {
	
	public LorspRequest(
			String apikey,
			String url,
			String u1,
			X509Certificate pinning,
			String ua,
			HashMap headers) {
		super(url, pinning, ua, headers);
		// With a null apikey no query string is added, so this.url keeps whatever BaseRequest set.
		if (apikey == null) {
			return;
		}
		ArrayList params = new ArrayList();
		params.add(new BasicNameValuePair("apikey", apikey));
		params.add(new BasicNameValuePair("cl", "*"));
		params.add(new BasicNameValuePair("kl", "ttl"));
		params.add(new BasicNameValuePair("u1", u1));
		try {
			// The query is joined with "?", which assumes url has none yet; any failure here
			// becomes a RuntimeException.
			this.url = new URL(url + "?" + buildQuery(params));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Bad url");
		}
	}
	
	public final String sendRequest() {
		String json = null;
		long ts=0,te=0;
		ts = SystemClock.uptimeMillis();
		try {
			HttpPostQuery query = new HttpPostQuery(this.url, "", super.headers, this.userAgent, this.pinning);
			// The status and response code are copied onto this request so the caller can read
			// them after the call.
			this.status = query.postWithRetry("", 0);
			this.responseCode = query.responseCode;
			// Status 1 means the query succeeded.
			if(this.status == 1) {
				json = query.responseBody.toString();
			}
		} catch (Exception e) {
			
		}
		te = SystemClock.uptimeMillis();
		// Any exception in the query is swallowed, so null comes back on failure as well as on any
		// status other than 1.
		return json;
	}
}
