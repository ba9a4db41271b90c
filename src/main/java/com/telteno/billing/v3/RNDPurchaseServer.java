/*
 * Server variant with the fixed app code "FSMS" and no API key or device id. It fetches product
 * ids by posting a fixed filter to getProducts and collecting each "productIdentifier" from the
 * "meta" array. It verifies a purchase by posting the signed data to "purchase" and reading the
 * boolean "verified".
 */
package com.telteno.billing.v3;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RNDPurchaseServer extends PurchaseServer {
		
	RNDPurchaseServer(String serverUrl) {
		super(serverUrl, "FSMS", null, null);
	}
	
	@Override
	protected final LinkedList getProductIds() throws IabException {
		JSONObject request = new JSONObject();
		
		try {
			request.put("provider", "Telteno");
			request.put("category", "Security");
			request.put("osType", "Android");
		} catch (JSONException e) {
			throw new IabException(-1008, e.toString());
		}
		
		// A null appkey keeps the request inside the assertion in doRequest, which allows a key
		// only for "product".
		JSONObject response = request("getProducts", request, null);
		
		try {
			JSONArray productArray = response.getJSONArray("meta");
			// An empty list is an error (-2003) rather than an empty result. A missing "meta" or
			// "productIdentifier" becomes -2002.
			if (productArray.length() == 0) {
				throw new IabException(-2003, "Purchase server response returned empty product list");
			}
			
			LinkedList productIds = new LinkedList();
			for (int i=0;i<productArray.length();i++) {
				JSONObject obj = productArray.getJSONObject(i);
				String productId = obj.getString("productIdentifier");
				productIds.add(productId);
			}
				
			return productIds;
	    } catch (JSONException e) {
	        throw new IabException(-2002, e.toString());
	    }			
	}

	@Override
	protected final boolean verifyPurchase(String signedData, String signature, String signerIdentifier) {
		try {
			JSONObject purchase = new JSONObject(signedData);
			
			JSONObject request = new JSONObject();
			
			request.put("signed_data", signedData);
			request.put("signature_base64", signature);
			// When no signer is given, the license is the developerPayload field of the signed
			// purchase JSON. If that field is missing, a JSONException is thrown and the method
			// returns false.
			request.put("license", signerIdentifier == null ? purchase.getString("developerPayload") : signerIdentifier);
		
			JSONObject response = request("purchase", request, null);
			boolean verified = response.getBoolean("verified");
			return verified;
		} catch (JSONException e) {
			// Parse failures and server or connection errors also yield false, so callers cannot
			// tell a rejected purchase from a failed check.
			return false;
		} catch (IabException e) {
			return false;
		}

	}
}
