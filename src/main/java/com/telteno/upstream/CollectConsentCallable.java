/*
 * Wraps the consent choice in a "consent" object and passes it to complementEvent when run as an
 * executor task. product_improvement carries the constructor argument. tips and offers both come
 * from disabledFlag, which the constructor always sets to false.
 */
package com.telteno.upstream;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

class CollectConsentCallable implements Callable<Object> {
    private final UpstreamImplementation implementation;
    private final boolean productImprovement;
    private final boolean disabledFlag;

    public CollectConsentCallable(UpstreamImplementation implementation, boolean productImprovement) {
        this.implementation = implementation;
        this.productImprovement = productImprovement;
        disabledFlag = false;
    }

    @Override
    public Object call() {
        try {
            JSONObject jsonData = new JSONObject();
            JSONObject consentData = new JSONObject();
            consentData.put("product_improvement", productImprovement);
            consentData.put("tips", disabledFlag);
            consentData.put("offers", disabledFlag);
            jsonData.put("consent", consentData);

            implementation.complementEvent(jsonData);
        } catch (JSONException e) {
            LogApi.error();
            LogApi.error();
        }
        return null;
    }
}
