/*
 * Pairs a billing response code with a readable message. Each message includes the description
 * that `IabHelper.getResponseDesc` gives for the code.
 */
package com.telteno.billing.v3;

public class IabResult {
    int responseCode;
    String message;

    public IabResult(int response, String message) {
        this.responseCode = response;
        // A null or blank message becomes the code's description alone. For example, `new
        // IabResult(0, "Success")` yields "Success (response: <description of 0>)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
