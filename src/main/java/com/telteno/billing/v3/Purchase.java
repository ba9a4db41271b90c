package com.telteno.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the signed JSON, its signature and the fields
 * read from it.
 */
public class Purchase {
    String itemType;
    String sku;
    String orderId;
    String token;
    String signature;
    String productName;
    final String originalJson;
    final String developerPayload;

    Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = json;
        this.signature = signature;
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        token = o.optString("token", o.optString("purchaseToken"));
        developerPayload = o.optString("developerPayload");
        productName = sku;
    }

    /** The developer payload of a purchase carries the licence key it was bought for. */
    static String buildPayload(String licenseKey) {
        return licenseKey == null ? "" : licenseKey;
    }

    static String licenseKeyFromPayload(String payload) {
        return payload == null || payload.length() == 0 ? null : payload;
    }
}
