/*
 * PurchaseServer variant that talks to a JSON server through the inherited request method.
 * getProductIds fetches the product list, returns its ids and refills the shared cache with each
 * product's subscription length, quota and type. verifyPurchase posts a receipt and signature
 * together with identification data, and reports the outcome as a boolean.
 */
package com.telteno.billing.v3;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

class IAPSPurchaseServer extends PurchaseServer
{
  IAPSPurchaseServer(String appCode, String apiKey, String deviceId, String url)
  {
    super(appCode, apiKey, deviceId, url);
  }
  
  @Override
  protected final LinkedList getProductIds()
    throws IabException
  {
    JSONObject response = request("product", (JSONObject)null, deviceId);
    // The cache is replaced before parsing, so a malformed response leaves it empty or only partly
    // filled.
    cache = new HashMap();
    try
    {
      JSONObject productList = response.getJSONObject("product_list");
      productList.length();
      Iterator<String> productKeys = productList.keys();
      LinkedList products = new LinkedList();
      while (productKeys.hasNext())
      {
        String productId = (String)productKeys.next();
        // Ids are returned in the JSONObject's key iteration order, and optString stores any
        // missing detail field as an empty string.
        products.add(productId);
        
        JSONObject product = productList.getJSONObject(productId);
        HashMap<String, String> details = new HashMap();
        details.put("subscription_length", product.optString("subscription_length"));
        details.put("subscription_quota", product.optString("subscription_quota"));
        details.put("subscription_type", product.optString("subscription_type"));
        cache.put(productId, details);
      }
      return products;
    }
    catch (JSONException ex)
    {
      // A missing product_list, or a product entry that is not an object, ends up here as
      // IabException code -2002.
      throw new IabException(-2002, ex.toString());
    }
  }
  
  @Override
  protected final boolean verifyPurchase(String signData, String signature, String uuid)
  {
    try
    {
      JSONObject requestParams = new JSONObject();
      JSONObject purchase = new JSONObject(signData);
      JSONObject purchaseData = new JSONObject();
      purchaseData.put("receipt", signData);
      purchaseData.put("signature", signature);
      requestParams.put("purchase_data", purchaseData);
      requestParams.put("product_id", purchase.getString("productId"));
      // When an API key is set, it identifies the caller as a token. Otherwise the license key
      // comes from uuid, or from the purchase's developerPayload when uuid is null, and deviceId
      // is added when present.
      if (apiKey != null)
      {
        JSONObject iabSettings = new JSONObject();
        iabSettings.put("authentication_token", apiKey);
        requestParams.put("identification", iabSettings);
      }
      else
      {
        JSONObject iabSettings = new JSONObject();
        iabSettings.put("license_key", uuid == null ? Purchase.licenseKeyFromPayload(purchase.getString("developerPayload")) : uuid);
        if (deviceId != null) {
          iabSettings.put("uuid", deviceId);
        }
        requestParams.put("identification", iabSettings);
      }
      request("purchase", requestParams, null);
      
      // A true result only means that request returned without throwing; the response body is not
      // inspected.
      return true;
    }
    catch (JSONException|IabException ex) {}
    // Malformed signData, a missing productId or a failed request all end here and return false.
    return false;
  }
}
