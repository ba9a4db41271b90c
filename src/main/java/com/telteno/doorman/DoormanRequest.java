/*
 * Posts an AccessRequest as JSON to a configured URL and turns the reply into an
 * AccessRequestResponse. The outcome is recorded in the inherited resultCode: 1 from a successful
 * post, 4 for an HTTP 403, and 5 for any other failure, including exceptions and unparsable
 * bodies.
 */
package com.telteno.doorman;

import com.telteno.http.BaseRequest;
import com.telteno.http.HttpPostQuery;

import java.security.cert.X509Certificate;

public class DoormanRequest extends BaseRequest
{
    private final AccessRequest accessRequest;
    
    public DoormanRequest(final String url, final String userAgent, final X509Certificate x509Certificate, final AccessRequest accessRequest) {
        // The superclass takes the certificate before the user agent, an order that differs from
        // this constructor's parameters.
        super(url, x509Certificate, userAgent, null);
        this.accessRequest = accessRequest;
    }
    
    /**
     * Returns null unless the post succeeds and the body parses; callers must check resultCode or
     * null.
     */
    public final AccessRequestResponse execute() {
        AccessRequestResponse parse = null;
        try {
            final HttpPostQuery postQuery = new HttpPostQuery(this.url, "", null, this.userAgent, this.certificate);
            this.accessRequest.toJson();
            this.resultCode = postQuery.postWithRetry(this.accessRequest.toJson().toString(), 0);
            final int responseCode = postQuery.responseCode;
            if (this.resultCode != 1) {
                if (responseCode == 403) {
                    this.resultCode = 4;
                }
                else {
                    this.resultCode = 5;
                }
            }
            else {
                // If parsing throws, the catch below sets resultCode to 5 and null is returned.
                parse = AccessRequestResponse.parse(postQuery.responseBody.toString());
            }
        }
        catch (Exception ex) {
            this.resultCode = 5;
        }
        return parse;
    }
}
