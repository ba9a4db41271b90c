package com.telteno.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

/**
 * Common state of a request posted with HttpPostQuery: target URL, pinned certificate,
 * user agent, extra headers and the outcome of the last post.
 */
public class BaseRequest
{
    protected URL url;
    protected final X509Certificate certificate;
    protected final X509Certificate pinning;
    protected final String userAgent;
    protected final HashMap headers;
    public int resultCode;
    public int status;
    public int responseCode;

    public BaseRequest(String url, X509Certificate certificate, String userAgent, HashMap headers)
    {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Bad url");
        }
        this.certificate = certificate;
        this.pinning = certificate;
        this.userAgent = userAgent;
        this.headers = headers;
    }

    /**
     * Returns the pairs URL-encoded as "k1=v1&k2=v2".
     */
    protected final String buildQuery(ArrayList<BasicNameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder query = new StringBuilder();
        for (BasicNameValuePair pair : params) {
            if (query.length() > 0)
                query.append('&');
            query.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            query.append('=');
            if (pair.getValue() != null)
                query.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return query.toString();
    }
}
