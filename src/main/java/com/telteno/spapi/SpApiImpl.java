/*
 * Binder service implementation that answers URL reputation lookups on a single background
 * HandlerThread, so all network work, database work and state changes happen in order on that
 * thread. Message 1 authenticates against the access server with the stored user, password and
 * URL, retrying with growing delays. Message 2 serves one PendingLorspRequest, first from the
 * local reputation cache and otherwise from the lookup service, then caches the parsed result. The
 * remaining IOrsp methods do no lookups: they return fixed values or their argument, and
 * getValueFor, setCounter and handleCode also empty the cache table.
 */
package com.telteno.spapi;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;

import com.telteno.common.HashUtils;
import com.telteno.doorman.AccessRequest;
import com.telteno.doorman.AccessRequestResponse;
import com.telteno.doorman.DoormanRequest;
import com.telteno.doorman.ServiceData;
import com.telteno.http.ssl.TlsUtil;
import com.telteno.lightorsp.LorspConfig;
import com.telteno.lightorsp.LorspRequest;
import com.telteno.lorspcache.UrlReputationCache;
import com.telteno.lorspcache.UrlReputationData;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;

public class SpApiImpl extends IOrsp.Stub implements Handler.Callback {

	private SpApiService service;

	private AccessRequestResponse accessResponse;

	private X509Certificate certificate;

	/**
	 * Policy JSON handed to parseResponse for fresh lookups; a null policy makes every fresh
	 * result resolve to action 0.
	 */
	private String policy;

	/**
	 * These three are written by SpApiService before it sends message 1 and are read during
	 * authentication on the handler thread.
	 */
	String user;

	String password;

	String doormanUrl;

	private final int stateIdle;

	private final int stateRequesting;

	private final int stateReady;

	private final int stateFailed;

	/**
	 * Idle until the first message 1, requesting while one runs, ready after success, and failed
	 * once the retries are used up.
	 */
	private int state;

	private final int actionShow;

	private final int actionBlock;

	private final int maxRetries;

	/**
	 * Counts down on each failed authentication; it is reset to maxRetries on success and whenever
	 * a lookup restarts authentication.
	 */
	private int retriesLeft;

	private final String clientId;

	final Handler handler;

	public SpApiImpl(SpApiService service) {
		this.policy = "";
		this.stateIdle = 0;
		this.stateRequesting = 1;
		this.stateReady = 2;
		this.stateFailed = 3;
		this.state = this.stateIdle;
		this.actionShow = 1;
		this.actionBlock = 2;
		this.maxRetries = 4;
		this.retriesLeft = this.maxRetries;
		this.clientId = LorspConfig.buildUserAgent(service);
		HandlerThread thread = new HandlerThread("Lorsp client");
		thread.start();
		// handleMessage runs on this thread's looper, so messages are processed one at a time and
		// in order.
		this.handler = new Handler(thread.getLooper(), this);
		final SpApiImpl impl = this;
		// Parsing is posted first so the certificate is set on the handler thread before any later
		// message runs; a parse failure is rethrown there as an unchecked exception.
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					impl.certificate = TlsUtil.parseCertificate("MIIDdzCCAl+gAwIBAgIEAgAAuTANBgkqhkiG9w0BAQUFADBaMQswCQYDVQQGEwJJRTESMBAGA1UEChMJQmFsdGltb3JlMRMwEQYDVQQLEwpDeWJlclRydXN0MSIwIAYDVQQDExlCYWx0aW1vcmUgQ3liZXJUcnVzdCBSb290MB4XDTAwMDUxMjE4NDYwMFoXDTI1MDUxMjIzNTkwMFowWjELMAkGA1UEBhMCSUUxEjAQBgNVBAoTCUJhbHRpbW9yZTETMBEGA1UECxMKQ3liZXJUcnVzdDEiMCAGA1UEAxMZQmFsdGltb3JlIEN5YmVyVHJ1c3QgUm9vdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKMEuyKrmD1X6CZymrV51Cni4eiVgLGw41uOKymaZN+hXe2wCQVt2yguzmKiYv60iNoS6zjrIZ3AQSsBUnuId9Mcj8e6uYi1agnnc+gRQKfRzMpijS3ljwumUNKoUMMo6vWrJYeKmpYcqWe4PwzV9/lSEy/CG9VwcPCPwBLKBsua4dnKM3p31vjsufFoREJIE9LAwqSuXmD+tqYF/LTdB1kC1FkYmGP1pWPgkAx9XbIGevOF6uvUA65ehD5f/xXtabz5OTZydc93Uk3zyZAsuT3lySNTPx8kmCFcB5kpvcY67Oduhjprl3RjM71oGDHweI12v/yejl0qhqdNkNwnGjkCAwEAAaNFMEMwHQYDVR0OBBYEFOWdWTCCR1jMrPoIVDaGezq1BE3wMBIGA1UdEwEB/wQIMAYBAf8CAQMwDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3DQEBBQUAA4IBAQCFDF2O5G9RaEIFoN27TyclhAO992T9Ldcw46QQF+vaKSm2eT929hkTI7gQCvlYpNRhcL0EYWoSihfVCr3FvDB81ukMJY2GQE/szKN+OMY3EU/t3WgxjkzSswF07r51XgdIGn9w/xZchMB5hbgF/X++ZRGjD8ACtPhSNzkE1akxehi/oCr0Epn3o0WC4zxe9Z2etciefC7IpJ5OCBRLbf1wbWsaY71k5h+3zvDyny67G7fyUIhzksLi4xaNmjICq44Y3ekQEe5+NauQrz4wlHrQMz2nZQ/1/I6eYs9HRCwBXbsdtTLSR9I4LtD+gdwyah617jzV/OeBHRnDJELqYzmp");
				}
				catch (CertificateException e) {
					e.printStackTrace();
					throw new RuntimeException("Bad cert");
				}
			}
		});
		this.service = service;
	}

	@Override
	public final int submitBytes(byte[] key, int keyType, int hookId, int flags, IOrspCallback callback) {
		return 6;
	}

	@Override
	public final long getValueFor(String policy) {
		// Cached actions were computed under the old policy, so the table is emptied to force
		// fresh lookups under the new one.
		this.policy = policy;
		UrlReputationCache cache = UrlReputationCache.getInstance(this.service);
		cache.database.getWritableDatabase().delete("t1", null, null);
		return 0;
	}

	@Override
	public final void setCounter(long counter) {
		this.policy = null;
		UrlReputationCache cache = UrlReputationCache.getInstance(this.service);
		cache.database.getWritableDatabase().delete("t1", null, null);
	}

	@Override
	public final int submitNrs(long counter, String key, int keyType, boolean justCloud, IOrspNrsCallback callback) {
		// Only queues the lookup and returns 0 at once; the outcome reaches the client solely
		// through callback.
		handler.sendMessage(handler.obtainMessage(2, new PendingLorspRequest(key, callback)));
		return 0;
	}

	@Override
	public final String lookup(String uuid) {
		return uuid;
	}

	@Override
	public final int submitDataWithIds(byte[] arg0, byte[] arg1, String arg2, String arg3, IOrspSubmitCallback arg4) {
		return 6;
	}

	@Override
	public final int submitData(byte[] arg0, byte[] arg1, IOrspSubmitCallback arg2) {
		return 6;
	}

	@Override
	public final int submitRequest(String arg0, IOrspSubmitCallback arg1) {
		return 6;
	}

	@Override
	public final long getCounter() {
		return 0;
	}

	@Override
	public final String getName() {
		return null;
	}

	@Override
	public final int handleCode(int code) {
		UrlReputationCache cache = UrlReputationCache.getInstance(this.service);
		cache.database.getWritableDatabase().delete("t1", null, null);
		return 0;
	}

	@Override
	public final String getToken() {
		return ".";
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		if (msg.what == 1) {
			state = stateRequesting;
			ArrayList<ServiceData> services = new ArrayList<>();
			services.add(new ServiceData("lorsp", "ur"));
			AccessRequest accessRequest = new AccessRequest("simple", "lorsp-android", this.user, this.password, services);
			DoormanRequest doormanRequest = new DoormanRequest(doormanUrl, clientId, certificate, accessRequest);
			accessResponse = doormanRequest.execute();
			if (accessResponse == null || doormanRequest.resultCode != 1) {
				--retriesLeft;
				if (retriesLeft >= 0) {
					// The delay grows by one second per failure. With maxRetries 4, retriesLeft
					// goes 3, 2, 1, 0, giving delays of 1000, 2000, 3000 and 4000 ms. The fifth
					// failure drops it to -1 and sets the failed state.
					int delay = 1000 * (maxRetries - retriesLeft);
					handler.sendMessageDelayed(handler.obtainMessage(1), delay);
				}
				else {
					this.state = this.stateFailed;
				}
			}
			else {
				// Success restores the full retry budget for any later run of failures.
				state = stateReady;
				retriesLeft = maxRetries;
			}
			result = true;
		}
		else if (msg.what == 2) {
			PendingLorspRequest pendingRequest = (PendingLorspRequest) msg.obj;
			// The cache key is the MD5 hex of the normalized URL, so URLs that normalize alike
			// share one entry.
			String urlHash = HashUtils.md5Hex(UrlReputationData.normalizeUrl(pendingRequest.url));
			UrlReputationCache cache = UrlReputationCache.getInstance(this.service);
			UrlReputationData cachedRep = cache.database.getReputation(urlHash);
			// An entry is served when its expiry is 0 or has not yet passed; flag 2 tells the
			// client the result came from the cache.
			if (cachedRep != null && (cachedRep.expiry == 0 || System.currentTimeMillis() <= cachedRep.expiry)) {
				OrspNrsTuple tuple = new OrspNrsTuple();
				tuple.flags = tuple.flags | 2;
				tuple.action = cachedRep.reputation;
				try {
					pendingRequest.callback.QueryNrsResponseReceived(tuple, null);
				}
				catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			else {
				// Lookups are not held while authentication is pending, failed or not yet done:
				// the client gets an error and authentication restarts with a full retry budget.
				if (this.state == this.stateFailed || this.state == this.stateRequesting || accessResponse == null) {
					pendingRequest.reportError("doorman not ok");
					retriesLeft = maxRetries;
					handler.sendEmptyMessage(1);
				}
				else {
					Map<String, String> serviceParams = accessResponse.getServiceParams("lorsp", "ur", "params");
					// The API key, endpoint and extra headers all come from the lorsp/ur service
					// entry of the access response.
					LorspRequest request = new LorspRequest(serviceParams.get("apikey"), accessResponse.getServiceUrl("lorsp", "ur"), pendingRequest.url, certificate, clientId, accessResponse.getServiceParams("lorsp", "ur", "headers"));
					String response = request.sendRequest();
					if (request.status == 1) {
						UrlReputationData data = pendingRequest.parseResponse(urlHash, response, this.policy);
						// parseResponse has already notified the client, so only caching remains.
						if (data != null) {
							UrlReputationCache.UrlReputationCacheDatabase database = cache.database;
							SQLiteDatabase writableDatabase = database.getWritableDatabase();
							// Make room when a new entry would exceed the cache size: drop expired rows first, then trim
							if (database.getReputation(data.key) == null
									&& (int) DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "t1")
									>= UrlReputationCache.UrlReputationCacheDatabase.maxEntries) {
								DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "t1");
								try {
									// Only rows with a nonzero expiry that has passed are deleted;
									// rows with expiry 0 are kept.
									writableDatabase.execSQL("DELETE from t1 WHERE c3>0 AND c3 < "
											+ System.currentTimeMillis());
								}
								catch (SQLException e) {
									e.getMessage();
								}
								DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "t1");
								int count = (int) DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "t1");
								if (count >= UrlReputationCache.UrlReputationCacheDatabase.maxEntries) {
									// The target leaves 10% headroom so that eviction doesn't run
									// on every insert. For example, if maxEntries were 1000 and
									// count 1000, this would request 0 + 100 rows.
									database.evictOldest(count - UrlReputationCache.UrlReputationCacheDatabase.maxEntries
											+ UrlReputationCache.UrlReputationCacheDatabase.maxEntries / 10, false);
									// If the first pass still leaves more than maxEntries minus
									// 10%, a second evictOldest call with true removes that
									// remainder.
									int excess = (int) DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "t1")
											- UrlReputationCache.UrlReputationCacheDatabase.maxEntries
											+ UrlReputationCache.UrlReputationCacheDatabase.maxEntries / 10;
									if (excess > 0) {
										database.evictOldest(excess, true);
									}
								}
							}
							// c1 holds the URL hash, c2 the action and c3 the absolute expiry,
							// which are the columns the lookup check and the expired-row delete
							// rely on.
							ContentValues values = new ContentValues();
							values.put("c1", data.key);
							values.put("c2", Integer.valueOf(data.reputation));
							values.put("c3", Long.valueOf(data.expiry));
							writableDatabase.insert("t1", null, values);
						}
					}
					else {
						pendingRequest.reportError(response);
						// Status 4 also starts a new authentication, while other failures only
						// report the error.
						if (request.status == 4) {
							handler.sendEmptyMessage(1);
						}
					}
				}
			}
			result = true;
		}
		else {
			// Returning false lets the Handler fall back to its own handleMessage for unknown
			// codes.
			result = false;
		}
		return result;
	}
}
