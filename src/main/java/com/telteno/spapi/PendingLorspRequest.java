/*
 * Holds one queued reputation lookup, made of the URL and the client callback, and turns the
 * lookup service's JSON reply into a result. parseResponse reads the categories under "u1"."c",
 * scores them against an optional JSON policy through resolveAction, and computes an absolute
 * expiry before notifying the callback. It returns the value to cache, or null when the reply is
 * empty or malformed, in which case reportError notifies the callback with flag 16 instead.
 * RemoteExceptions from the callback are printed and swallowed, so a dead client does not stop the
 * caller.
 */
package com.telteno.spapi;

import android.os.RemoteException;
import android.text.TextUtils;

import com.telteno.lorspcache.UrlReputationData;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingLorspRequest {

	final String url;

	final IOrspNrsCallback callback;

	public PendingLorspRequest(String url, IOrspNrsCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	public final UrlReputationData parseResponse(String urlHash, String response, String policy) {
		UrlReputationData result = null;
		if (TextUtils.isEmpty(response)) {
			this.reportError(null);
		}
		else {
			try {
				JSONObject reply = new JSONObject(response).getJSONObject("u1");
				JSONObject cats = reply.getJSONObject("c");

				OrspNrsTuple tuple = new OrspNrsTuple();
				// Bit 1 marks a freshly fetched result, while SpApiImpl uses 2 for cache hits and
				// reportError uses 16.
				tuple.flags = tuple.flags | 1;
				tuple.cats = parseCategories(cats);
				tuple.action = resolveAction(policy, cats);
				long expiry = 0;
				if (reply.has("ttl")) {
					// ttl is added to the current time in milliseconds: "60000" at time T gives
					// T+60000. Without a ttl the expiry stays 0, which SpApiImpl's cache check
					// treats as never expiring.
					long delta = Long.parseLong(reply.getString("ttl").trim());
					expiry = System.currentTimeMillis() + delta;
				}
				result = new UrlReputationData(urlHash, tuple.action, expiry);
				try {
					this.callback.QueryNrsResponseReceived(tuple, new String[] {response});
				}
				catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				this.reportError(response);
			}
		}
		return result;
	}

	private static OrspNrsCategory[] parseCategories(JSONObject cats) throws JSONException {
		OrspNrsCategory[] result = null;
		// An empty category object yields null rather than an empty array.
		if (cats.length() != 0) {
			result = new OrspNrsCategory[cats.length()];
			int i = 0;
			Iterator<String> iter = cats.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				OrspNrsCategory cat = new OrspNrsCategory();
				cat.name = key;
				cat.value = cats.getInt(key);
				result[i++] = cat;
			}
		}
		return result;
	}

	/**
	 * Starts from default_action, then raises the result to the action of any rule set whose rules
	 * all hold, so the highest wins (none 0, SHOW 1, BLOCK 2, STOP 3); the outer loop stops once
	 * STOP is reached. A rule whose id is missing from the categories, or whose op is not =, >=,
	 * >, <= or <, fails its set. For example, a default of SHOW and a set {rules [{id a, op >=,
	 * value 5}], action BLOCK} with cats {a:7} gives 2. A null policy gives 0.
	 */
	private static int resolveAction(String policy, JSONObject cats) throws JSONException {
		int action = 0;
		if (policy != null) {
			JSONObject json = new JSONObject(policy);
			action = parseAction(json.getString("default_action"));
			JSONArray ruleSets = json.getJSONArray("rule_sets");
			if (ruleSets != null) {
				for (int i = 0; i < ruleSets.length() && action != 3; ++i) {
					JSONObject ruleSet = ruleSets.getJSONObject(i);
					JSONArray rules = ruleSet.getJSONArray("rules");
					if (rules != null) {
						boolean allRulesApply = true;
						for (int j = 0; j < rules.length() && allRulesApply; ++j) {
							JSONObject rule = rules.getJSONObject(j);
							String ruleId = rule.getString("id");
							if (cats.has(ruleId)) {
								int catValue = cats.getInt(ruleId);
								String op = rule.getString("op").trim();
								int policyValue = rule.getInt("value");
								allRulesApply &= "=".equals(op) ? catValue == policyValue : (">=".equals(op) ? catValue >= policyValue : (">".equals(op) ? catValue > policyValue : ("<=".equals(op) ? catValue <= policyValue : ("<".equals(op) ? catValue < policyValue : false))));
							}
							else {
								allRulesApply = false;
							}
						}
						if (allRulesApply) {
							int ruleSetAction = parseAction(ruleSet.getString("action"));
							if (ruleSetAction > action) {
								action = ruleSetAction;
							}
						}
					}
				}
			}
		}
		return action;
	}

	/**
	 * The tuple has only flag 16 set; the raw response is passed along when there is one so the
	 * client can inspect it.
	 */
	public final void reportError(String response) {
		OrspNrsTuple tuple = new OrspNrsTuple();
		tuple.flags = tuple.flags | 16;
		try {
			this.callback.QueryNrsResponseReceived(tuple, response != null ? new String[] {response} : null);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matching is case-insensitive, and any other string maps to 0.
	 */
	private static int parseAction(String action) {
		int result = 0;
		if ("SHOW".equalsIgnoreCase(action)) {
			result = 1;
		}
		else if ("BLOCK".equalsIgnoreCase(action)) {
			result = 2;
		}
		else if ("STOP".equalsIgnoreCase(action)) {
			result = 3;
		}
		return result;
	}
}
