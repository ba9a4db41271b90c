/*
 * A static factory passes its arguments unchanged to HttpPostQuery's protected constructor, so
 * code outside the package can build queries.
 */
package com.telteno.ufo.http;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;

public class HttpPostQueryFactory {
    public static HttpPostQuery create(URL url, int timeoutMillis, String contentType, HashMap additionalHeaders, final String userAgent, final X509Certificate certificate) {
        return new HttpPostQuery(url, timeoutMillis, contentType, additionalHeaders, userAgent, certificate);
    }
}
