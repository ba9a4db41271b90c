/*
 * Turns the reply to a reputation-service domain query into plain values and passes them to an
 * OrspRequest. The binder stub copies the tuple's flags, action and domain, wraps each category in
 * an adapter, then calls the request's onNrsResult. A null tuple is reported as zero flags, zero
 * action and null domain and categories.
 */
package com.telteno.ms.reputation.orsp;

import com.telteno.ms.reputation.OrspRequest;
import com.telteno.spapi.IOrspNrsCallback;
import com.telteno.spapi.OrspNrsTuple;

public abstract class OrspCallback {
	public abstract void onNrsResult(int flags, int action, OrspConnector.OrspCategoryAdapter[] categories, String domain);
	
	/**
	 * Callback for ORSP responses.
	 */
	static class LightOrspResponseCallback extends IOrspNrsCallback.Stub {
		private OrspRequest request;

		LightOrspResponseCallback(OrspRequest req) {
			request = req;
		}

		@Override
		public void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] custom) {
			int flags = 0;
			int action = 0;
			String domain = null;

			OrspConnector.OrspCategoryAdapter[] categories = null;

			if (tuple != null) {
				flags = tuple.flags;
				action = tuple.action;
				domain = tuple.domain;

				// A missing or empty category list leaves categories null, not a zero-length
				// array.
				if (tuple.cats != null && tuple.cats.length > 0) {
					categories = new OrspConnector.OrspCategoryAdapter[tuple.cats.length];

					for (int i = 0; i < tuple.cats.length; i++) {
						categories[i] = new OrspConnector.OrspCategoryAdapter(tuple.cats[i]);
					}
				}
			}

			request.onNrsResult(flags, action, categories, domain);
		}
	}
}
