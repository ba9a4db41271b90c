/*
 * Looks up file hashes against a remote reputation service and a local reputation cache.
 * Constructing a checker also sets the shared static cache handler that applyCachedReputation
 * reads. query collects up to fifty pending OrspResultSet entries and hands them to queryService.
 * queryService builds the URL, posts the hashes as newline-separated text, parses the JSON reply
 * into those entries, stores complete answers in the cache and returns an int status. query then
 * turns that status, plus the traffic figures left in the instance fields, into a QueryResult.
 */
package com.telteno.ufo.orsp;

import android.text.TextUtils;

import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.cache.ReputationCacheHandler;
import com.telteno.ufo.cache.ReputationCacheItem;
import com.telteno.ufo.doorman.ServiceConnectionParameters;
import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;
import com.telteno.ufo.http.HttpPostQuery;
import com.telteno.ufo.http.HttpPostQueryFactory;
import com.telteno.ufo.util.UseragentUtil;
import com.telteno.ufo.util.ssl.TlsUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrspReputationChecker {
    /**
     * Base64 certificate body that the constructor parses with TlsUtil and hands to every post
     * query built in queryService.
     */
    private static final String SSL_CERTIFICATE_BASE64 =
            "MIIDdzCCAl+gAwIBAgIEAgAAuTANBgkqhkiG9w0BAQUFADBaMQswCQYDVQQGEwJJRTESMBAGA1UE" +
                    "ChMJQmFsdGltb3JlMRMwEQYDVQQLEwpDeWJlclRydXN0MSIwIAYDVQQDExlCYWx0aW1vcmUgQ3li" +
                    "ZXJUcnVzdCBSb290MB4XDTAwMDUxMjE4NDYwMFoXDTI1MDUxMjIzNTkwMFowWjELMAkGA1UEBhMC" +
                    "SUUxEjAQBgNVBAoTCUJhbHRpbW9yZTETMBEGA1UECxMKQ3liZXJUcnVzdDEiMCAGA1UEAxMZQmFs" +
                    "dGltb3JlIEN5YmVyVHJ1c3QgUm9vdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKME" +
                    "uyKrmD1X6CZymrV51Cni4eiVgLGw41uOKymaZN+hXe2wCQVt2yguzmKiYv60iNoS6zjrIZ3AQSsB" +
                    "UnuId9Mcj8e6uYi1agnnc+gRQKfRzMpijS3ljwumUNKoUMMo6vWrJYeKmpYcqWe4PwzV9/lSEy/C" +
                    "G9VwcPCPwBLKBsua4dnKM3p31vjsufFoREJIE9LAwqSuXmD+tqYF/LTdB1kC1FkYmGP1pWPgkAx9" +
                    "XbIGevOF6uvUA65ehD5f/xXtabz5OTZydc93Uk3zyZAsuT3lySNTPx8kmCFcB5kpvcY67Oduhjpr" +
                    "l3RjM71oGDHweI12v/yejl0qhqdNkNwnGjkCAwEAAaNFMEMwHQYDVR0OBBYEFOWdWTCCR1jMrPoI" +
                    "VDaGezq1BE3wMBIGA1UdEwEB/wQIMAYBAf8CAQMwDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3DQEB" +
                    "BQUAA4IBAQCFDF2O5G9RaEIFoN27TyclhAO992T9Ldcw46QQF+vaKSm2eT929hkTI7gQCvlYpNRh" +
                    "cL0EYWoSihfVCr3FvDB81ukMJY2GQE/szKN+OMY3EU/t3WgxjkzSswF07r51XgdIGn9w/xZchMB5" +
                    "hbgF/X++ZRGjD8ACtPhSNzkE1akxehi/oCr0Epn3o0WC4zxe9Z2etciefC7IpJ5OCBRLbf1wbWsa" +
                    "Y71k5h+3zvDyny67G7fyUIhzksLi4xaNmjICq44Y3ekQEe5+NauQrz4wlHrQMz2nZQ/1/I6eYs9H" +
                    "RCwBXbsdtTLSR9I4LtD+gdwyah617jzV/OeBHRnDJELqYzmp";

    /**
     * Timeout of 10 * 1000 = 10000 ms passed to HttpPostQueryFactory.create.
     */
    private static final int CONN_TIMEOUT_MS = 10 * 1000;
    /**
     * Number of extra attempts queryService makes after a 102 status, so one query call posts at
     * most three times.
     */
    private static final int RETRY_LIMIT = 2;

    /**
     * Static and reassigned by each constructor call; applyCachedReputation needs a checker to
     * have been constructed first, otherwise this is still null.
     */
    private static ReputationCacheHandler sCacheHandler;
    public HttpPostQuery mPostQuery;
    /**
     * Checked before building the request, before posting, for each parsed hash and in the
     * exception handlers; query clears it at the start.
     */
    public boolean mCancelled = false;
    private HttpPostQueryFactory mFactory;
    public ServiceConnectionParameters
            mConnParams;
    /**
     * Set only when authentication fails with a network error; query reads it to report
     * AUTHENTICATION_TIMEOUT.
     */
    private boolean mAuthTimedOut = false;
    /**
     * Timeout flag and traffic figures copied from the last post query; queryService zeroes them
     * on entry, so each attempt reports only its own traffic.
     */
    private boolean mTimedOut;
    private long mUploadBytes;
    private long mElapsedMs;
    private long mDownloadBytes;
    /**
     * Counts retries after a 102 status; query resets it to zero before each batch.
     */
    private int mRetryCount = 0;
    private X509Certificate mServerCertificate;

    public OrspReputationChecker(ServiceConnectionParameters connParams) throws CertificateException {
        HttpPostQueryFactory factory = new HttpPostQueryFactory();
        sCacheHandler = ReputationCacheHandler.getInstance(ScanManagerImpl.getAppContext());
        mConnParams = connParams;
        mFactory = factory;

        // With an empty constant no certificate is parsed, and null is passed to the post queries.
        if (!TextUtils.isEmpty(SSL_CERTIFICATE_BASE64)) {
            mServerCertificate = TlsUtil.parsePemCertificate(SSL_CERTIFICATE_BASE64);
        }
    }

    /**
     * Fills result sets from the local cache without any network use. An entry whose hash has a
     * cache item takes its reputation, infName and details, and a cache item with source 2 also
     * marks the entry detected. Entries without a hash or a cache hit are left untouched, so they
     * stay pending for query.
     */
    public static void applyCachedReputation(ArrayList<OrspResultSet> resultSets) {
        sCacheHandler.open();

        for (OrspResultSet resultSet : resultSets) {
            String hash = resultSet.hash;

            if (hash == null || hash.length() == 0) {
                continue;
            }

            ReputationCacheItem cacheItem = sCacheHandler.findItem(hash);

            if (cacheItem != null) {
                resultSet.fsoResult = cacheItem.reputation;
                resultSet.infName = cacheItem.infName;
                resultSet.certNotPerm = cacheItem.details;

                if (cacheItem.source == 2) {
                    resultSet.detected = true;
                }
            }
        }
    }

    /**
     * Builds the request body by writing each hash followed by a newline, in HashMap iteration
     * order; for hashes a and b the body is a\nb\n or b\na\n.
     */
    private static final String buildKeyList(Map<String, OrspResultSet> map) {
        StringBuilder sb = new StringBuilder();

        for (String key : map.keySet()) {
            sb.append(key).append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns 0 on success or a status that query maps: 103 cancelled, 102 expired authentication,
     * 104 network failure, 100 bad URL or bad JSON, or any other non-zero code from executePost.
     * With updateCache true, complete answers are also written to the cache.
     */
    private int queryService(Map<String, OrspResultSet> map, boolean updateCache) {
        mAuthTimedOut = false;
        mTimedOut = false;
        mElapsedMs = 0;
        mUploadBytes = 0;
        mDownloadBytes = 0;

        try {
            // Cancellation is checked under the instance lock before any request is built,
            // returning 103 without touching the network.
            synchronized (this) {
                if (mCancelled) {
                    return 103;
                }

                StringBuilder url = new StringBuilder(mConnParams
                        .getServiceUrl("lorsp", "fr"));
                boolean isFirstParam = true;

                // When the ULSETT_a4 setting is on, appendTestCall supplies the first query
                // parameter, so the attributes below start with & instead of ?.
                if (PersistentStorage.getInstance().getBoolean("ULSETT_a4")) {
                    ServiceConnectionParameters.appendTestCall(url, true);
                    isFirstParam = false;
                }

                // Append extra query parameters.
                Map<String, String> attributes = mConnParams
                        .getParams("lorsp", "fr");

                if (attributes != null && attributes.size() > 0) {
                    for (Map.Entry<String, String> entry : attributes.entrySet()) {
                        // Example: base URL u with attributes a=1 and b=2 and no test call gives
                        // u?a=1&b=2.
                        url.append(isFirstParam ? "?" : "&");
                        url.append(entry.getKey()).append("=").append(entry.getValue());
                        isFirstParam = false;
                    }
                }

                mPostQuery = HttpPostQueryFactory.create(new URL(url.toString()),
                        CONN_TIMEOUT_MS,
                        "text/plain; charset=utf-8",
                        mConnParams.getHeaders("lorsp", "fr"),
                        UseragentUtil.buildUserAgent(ScanManagerImpl.getAppContext()),
                        mServerCertificate);
            }

            // Second cancellation check just before the post; a cancel here yields 103 without
            // sending anything.
            int result = mCancelled ? 103 :
                    mPostQuery.executePost(buildKeyList(map), 0);

            // A 102 status triggers up to RETRY_LIMIT retries: the connection parameters' cache is
            // reset and the whole request is rebuilt recursively. After the second retry a further
            // 102 falls through and is returned, which query reports as EXPIRED.
            if (result == 102) {
                if (mRetryCount < RETRY_LIMIT) {
                    mRetryCount++;
                    mConnParams.resetCache();
                    return queryService(map, updateCache);
                }
            }

            // Traffic and timeout figures are copied before the status check, so failed posts
            // still report them to query.
            String response = mPostQuery.response.toString();
            mElapsedMs = mPostQuery.elapsedMillis;
            mUploadBytes = mPostQuery.bytesSent;
            mDownloadBytes = mPostQuery.bytesReceived;
            mTimedOut = mPostQuery.timedOut;

            if (result != 0) {
                return result;
            }

            // The reply is a JSON object keyed by hash; a reply that does not parse as an object
            // gives 100.
            JSONObject data = new JSONObject(response);

            for (Map.Entry<String, OrspResultSet> entry : map.entrySet()) {
                // Cancellation between hashes returns 103 but keeps the results already written
                // for earlier hashes.
                synchronized (this) {
                    if (mCancelled) {
                        return 103;
                    }
                }

                String hash = entry.getKey();

                if (hash == null) {
                    continue;
                }

                OrspResultSet resultObj = entry.getValue();

                // Sets -2 when the reply lacks the hash and -3 when it maps the hash to null; both
                // replace the pending -1, so query will not resend them.
                if (!data.has(hash)) {
                    resultObj.fsoResult = -2;
                } else if (data.isNull(hash)) {
                    resultObj.fsoResult = -3;
                } else {
                    JSONObject reputation = data.getJSONObject(hash);
                    // An answer is cached only when it carries both fso_r and ttls; a missing
                    // fso_r records -4 in the result set instead.
                    boolean validCacheData = true;
                    int cacheTTL = 0;
                    String infName = null;
                    String certNotPerm = null;
                    int result3;
                    // reputation data from the server
                    if (reputation.has("fso_r")) {
                        result3 = reputation.getInt("fso_r");
                    } else {
                        validCacheData = false;
                        result3 = -4;
                    }
                    resultObj.fsoResult = result3;

                    if (reputation.has("ttls")) {
                        cacheTTL = reputation.getInt("ttls");
                    } else {
                        validCacheData = false;
                    }

                    // infname2 and cert_limit.not_perm are optional and are copied only when
                    // present; the cache item receives null for any that are absent.
                    if (reputation.has("infname2")) {
                        infName = reputation.getString("infname2");
                        resultObj.infName = infName;
                    }

                    if (reputation.has("cert_limit")) {
                        JSONObject certLimit = reputation.getJSONObject("cert_limit");

                        if (certLimit.has("not_perm")) {
                            certNotPerm = certLimit.getString("not_perm");
                            resultObj.certNotPerm = certNotPerm;
                        }
                    }

                    if (validCacheData && updateCache) {
                        sCacheHandler.open();

                        // Put item into cache
                        sCacheHandler.store(ReputationCacheItem.createWithTtl(hash, cacheTTL,
                                result3, infName, certNotPerm));
                    }
                }
            }
        } catch (MalformedURLException e) {
            return 100;
        } catch (IOException e) {
            // An I/O failure gives 103 if a cancel was requested meanwhile, else 104; query then
            // reports ERROR_TIMEOUT if the post flagged a timeout, otherwise ERROR.
            if (mCancelled) {
                return 103;
            }
            return 104;
        } catch (JSONException e) {
            return 100;
        } catch (UltralightAuthenticationException e) {
            if (mCancelled) {
                return 103;
            }
            return 102;
        } catch (UltralightAuthNetworkException e) {
            // query reports AUTHENTICATION_TIMEOUT for this unless the post itself also flagged a
            // timeout.
            mAuthTimedOut = true;
            if (mCancelled) {
                return 103;
            }
            return 104;
        }

        return 0;
    }

    /**
     * Sends one batch of at most 50 pending result sets, meaning a non-empty hash with fsoResult
     * -1. Entries answered by the service get fso_r or a -2, -3 or -4 marker, so calling again
     * after OK_MORE_AVAILABLE picks up the next batch.
     */
    public final QueryResult query(ArrayList<OrspResultSet> resultSets) {
        mCancelled = false;

        final int bulkSize = 50;
        Map<String, OrspResultSet> map = new HashMap<String, OrspResultSet>();
        Iterator<OrspResultSet> it = resultSets.iterator();

        while (it.hasNext()) {
            OrspResultSet resultObj = it.next();
            String hash = resultObj.hash;
            int result = resultObj.fsoResult;

            // Duplicate hashes collapse into one map key, and only the last result set with that
            // hash receives the answer.
            if (hash != null && hash.length() != 0 && result == -1) {
                // Add to the map to be sent in the bulk query
                map.put(hash, resultObj);
            }

            // Stopping here leaves the iterator just after the last collected item. Example: 120
            // pending items give batches of 50, 50 and 20; the first two report OK_MORE_AVAILABLE
            // and the last reports OK.
            if (map.size() == bulkSize) {
                break;
            }
        }

        // With nothing pending it reports OK with zero traffic, since no request was made.
        if (map.size() == 0) {
            return new QueryResult(QueryResult.QueryOutcome.OK, 0, 0, 0);
        }

        mRetryCount = 0;

        int result = queryService(map, true);

        // it.hasNext() is true whenever any items follow the batch, pending or not, so
        // OK_MORE_AVAILABLE can lead to a final call that finds nothing and returns OK with zero
        // traffic.
        if (result == 0) {
            if (it.hasNext()) {
                return new QueryResult(QueryResult.QueryOutcome.OK_MORE_AVAILABLE, mUploadBytes,
                        mElapsedMs, mDownloadBytes);
            } else {
                return new QueryResult(QueryResult.QueryOutcome.OK, mUploadBytes, mElapsedMs,
                        mDownloadBytes);
            }
        } else {
            if (result == 103) {
                return new QueryResult(QueryResult.QueryOutcome.CANCELLED, mUploadBytes, mElapsedMs,
                        mDownloadBytes);
            }
            if (result == 102) {
                return new QueryResult(QueryResult.QueryOutcome.EXPIRED, mUploadBytes, mElapsedMs,
                        mDownloadBytes);
            }

            // The post's timeout flag is checked before the authentication flag, so a 104 with
            // both set reports ERROR_TIMEOUT.
            if ((result == 104) && mTimedOut) {
                return new QueryResult(QueryResult.QueryOutcome.ERROR_TIMEOUT, mUploadBytes, mElapsedMs,
                        mDownloadBytes);
            }

            if ((result == 104) && mAuthTimedOut) {
                return new QueryResult(QueryResult.QueryOutcome.AUTHENTICATION_TIMEOUT, mUploadBytes, mElapsedMs,
                        mDownloadBytes);
            }

            // Any other non-zero status, including 100 and unknown codes from executePost, becomes
            // ERROR.
            return new QueryResult(QueryResult.QueryOutcome.ERROR, mUploadBytes, mElapsedMs,
                    mDownloadBytes);
        }
    }

    /**
     * Holds the outcome of one query call plus the byte and time figures of its last post attempt;
     * outcome is not final because OrspScan overwrites it with ERROR when the network is not
     * allowed.
     */
    public static class QueryResult {
        public final long uploadBytes;
        public final long elapsedMs;
        public final long downloadBytes;
        public QueryOutcome outcome;

        public QueryResult(QueryOutcome queryOutcome, long uploadBytes, long elapsedMs,
                           long downloadBytes) {
            outcome = queryOutcome;
            this.elapsedMs = elapsedMs;
            this.uploadBytes = uploadBytes;
            this.downloadBytes = downloadBytes;
        }

        public enum QueryOutcome {
            OK,
            OK_MORE_AVAILABLE,
            ERROR,
            ERROR_TIMEOUT,
            CANCELLED,
            EXPIRED,
            AUTHENTICATION_TIMEOUT
        }
    }

}
