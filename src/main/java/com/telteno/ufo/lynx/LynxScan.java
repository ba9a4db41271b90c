/*
 * Sends a file to a remote scan service through a reusable IcapQuery and turns the reply into a
 * scan result, a telemetry entry and a reputation-cache record. scanFile is the entry point: it
 * calls queryScanbox, which builds a URL-encoded JSON metadata trailer and a request URI, checks
 * the file's failure count in the cache, sends the file, records telemetry and may retry through a
 * RetryHelper. scanFile then maps the reply's status code and verdict header to a
 * ScanResultInternal and caches it when the reply carries a positive Expires TTL. queryScanbox
 * reports why it failed only through the instance flags expired, cancelled, authNetworkError and
 * unknown, which it clears at the start of each call. fetchSkeletonRecipe uses the same query
 * object to fetch a recipe and keeps it in persistent storage until its TTL runs out.
 */
package com.telteno.ufo.lynx;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Base64;

import com.telteno.ufo.Infection;
import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.cache.ReputationCacheHandler;
import com.telteno.ufo.cache.ReputationCacheItem;
import com.telteno.ufo.doorman.ServiceConnectionParameters;
import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;
import com.telteno.ufo.network.NetworkStatusMonitor;
import com.telteno.ufo.scanner.ApkFile;
import com.telteno.ufo.scanner.DecisionEngine;
import com.telteno.ufo.scanner.RetryHelper;
import com.telteno.ufo.scanner.ScannableFile;
import com.telteno.ufo.scanner.SkeletonApkFile;
import com.telteno.ufo.telemetry.FileScanReport;
import com.telteno.ufo.telemetry.ScanboxQueryReport;
import com.telteno.ufo.telemetry.ServiceQueryReport;
import com.telteno.ufo.util.NetworkTypeUtil;
import com.telteno.ufo.util.ReleaseLogger;
import com.telteno.ufo.util.TTLUtil;
import com.telteno.ufo.util.UseragentUtil;
import com.telteno.ufo.util.ssl.TlsUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep per-request state in query and in the result flags, and each scanFile or
 * fetchSkeletonRecipe call overwrites that state.
 */
public class LynxScan {
    /**
     * Decoded once when the class loads; it stays null only when the embedded text is empty, and
     * the constructor then sets no trusted certificate.
     */
    private static byte[] certificateBytes;

    static {
        // Base64 text of the certificate that the constructor parses with TlsUtil.parseCertificate
        // and gives to the query as trustedCert.
        String s = "MIIDdzCCAl+gAwIBAgIEAgAAuTANBgkqhkiG9w0BAQUFADBaMQswCQYDVQQGEwJJ" +
            "RTESMBAGA1UEChMJQmFsdGltb3JlMRMwEQYDVQQLEwpDeWJlclRydXN0MSIwIAYD" +
            "VQQDExlCYWx0aW1vcmUgQ3liZXJUcnVzdCBSb290MB4XDTAwMDUxMjE4NDYwMFoX" +
            "DTI1MDUxMjIzNTkwMFowWjELMAkGA1UEBhMCSUUxEjAQBgNVBAoTCUJhbHRpbW9y" +
            "ZTETMBEGA1UECxMKQ3liZXJUcnVzdDEiMCAGA1UEAxMZQmFsdGltb3JlIEN5YmVy" +
            "VHJ1c3QgUm9vdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKMEuyKr" +
            "mD1X6CZymrV51Cni4eiVgLGw41uOKymaZN+hXe2wCQVt2yguzmKiYv60iNoS6zjr" +
            "IZ3AQSsBUnuId9Mcj8e6uYi1agnnc+gRQKfRzMpijS3ljwumUNKoUMMo6vWrJYeK" +
            "mpYcqWe4PwzV9/lSEy/CG9VwcPCPwBLKBsua4dnKM3p31vjsufFoREJIE9LAwqSu" +
            "XmD+tqYF/LTdB1kC1FkYmGP1pWPgkAx9XbIGevOF6uvUA65ehD5f/xXtabz5OTZy" +
            "dc93Uk3zyZAsuT3lySNTPx8kmCFcB5kpvcY67Oduhjprl3RjM71oGDHweI12v/ye" +
            "jl0qhqdNkNwnGjkCAwEAAaNFMEMwHQYDVR0OBBYEFOWdWTCCR1jMrPoIVDaGezq1" +
            "BE3wMBIGA1UdEwEB/wQIMAYBAf8CAQMwDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3" +
            "DQEBBQUAA4IBAQCFDF2O5G9RaEIFoN27TyclhAO992T9Ldcw46QQF+vaKSm2eT92" +
            "9hkTI7gQCvlYpNRhcL0EYWoSihfVCr3FvDB81ukMJY2GQE/szKN+OMY3EU/t3Wgx" +
            "jkzSswF07r51XgdIGn9w/xZchMB5hbgF/X++ZRGjD8ACtPhSNzkE1akxehi/oCr0" +
            "Epn3o0WC4zxe9Z2etciefC7IpJ5OCBRLbf1wbWsaY71k5h+3zvDyny67G7fyUIhz" +
            "ksLi4xaNmjICq44Y3ekQEe5+NauQrz4wlHrQMz2nZQ/1/I6eYs9HRCwBXbsdtTLS" +
            "R9I4LtD+gdwyah617jzV/OeBHRnDJELqYzmp";
        if (!TextUtils.isEmpty(s)) {
            certificateBytes = Base64.decode(s, Base64.DEFAULT);
        } else {
            certificateBytes = null;
        }
    }

    /**
     * Supplies the service URL, query parameters and request headers for the "scan"/"fso" service,
     * and is reset after a 401 reply.
     */
    public final ServiceConnectionParameters connectionParameters;
    /**
     * Running count of bytes sent by queries that did not complete; queryScanbox sets it back to 0
     * once a query has completed.
     */
    public long idleScanProgress;
    /**
     * Non-null only while queryScanbox is blocked in waitForRetry, and cleared straight
     * afterwards.
     */
    public RetryHelper retryHelper = null;
    /**
     * One query object serves every request from this instance, so its status code, headers, body
     * and byte counters always describe the latest request.
     */
    public final IcapQuery query;
    /**
     * Set when the service reports an authentication exception; scanFile checks it first and
     * returns EXPIRED.
     */
    private boolean expired = false;
    /**
     * Set on an authentication network exception; scanFile maps it to AUTHENTICATION_ERROR.
     */
    private boolean authNetworkError = false;
    private final ReputationCacheHandler reputationCache;
    /**
     * Public, and cleared at the start of each queryScanbox call; nothing else in this class sets
     * it to true.
     */
    public boolean cancelled = false;
    /**
     * Set when the file is skipped because of too many earlier failed queries; scanFile then
     * reports UNKNOWN instead of ERROR.
     */
    private boolean unknown = false;
    /**
     * A CertificateException from parsing the embedded certificate propagates out of the
     * constructor, and so out of the public one too.
     */
    private LynxScan(IcapQuery query, ServiceConnectionParameters connectionParameters) throws CertificateException {
        final Context context = ScanManagerImpl.getAppContext();

        this.query = query;
        // previewSize is forced to 0 before the instance sends its first request.
        this.query.previewSize = 0;
        String userAgent = UseragentUtil.buildUserAgent(context);
        // A null user agent passes this check and is stored as null; a non-null one must pass
        // IcapQuery.isPrintable or construction fails.
        if (userAgent != null && !IcapQuery.isPrintable(userAgent)) {
            throw new IllegalArgumentException("Header value can only contain 8-bit characters.");
        }
        this.query.userAgent = userAgent;

        PersistentStorage storage = PersistentStorage.getInstance();
        
        // The stored flag turns on allows399, and scanFile maps status 399 to USE_SKELETON.
        if (storage.getBoolean("ULSETT_z21")) {
            this.query.allows399 = true;
        }

        // Both branches turn TLS on; they differ only in whether a trusted certificate is attached
        // to the query.
        if (certificateBytes != null) {
            this.query.trustedCert = TlsUtil.parseCertificate(new ByteArrayInputStream(certificateBytes));
            this.query.useTls = true;
        } else {
            this.query.useTls = true;
        }

        // sniHost is set to a fixed host name.
        if (!TextUtils.isEmpty("scan.vendor.example")) {
            this.query.sniHost = "scan.vendor.example";
        }

        this.connectionParameters = connectionParameters;
        // The cache handler comes from a context-scoped getInstance, and every method below opens
        // it again before use.
        this.reputationCache = ReputationCacheHandler.getInstance(context);
        this.idleScanProgress = 0;
    }

    /**
     * Each public instance gets its own fresh IcapQuery.
     */
    public LynxScan(ServiceConnectionParameters connectionParameters) throws CertificateException {
        this(new IcapQuery(), connectionParameters);
    }

    /**
     * Queries the scan-box for a verdict on a file.
     * @return the verdict of the scan box for the file or {@link ScanManagerImpl.ScanResultInternal#UNKNOWN} or
     * {@link ScanManagerImpl.ScanResultInternal#ERROR} if anything fails.
     */
    public final ScanManagerImpl.ScanResultInternal scanFile(ApkFile apkFile, Infection infection, RetryHelper retryHelper, boolean fetchSkeleton, FileScanReport report, long idleScanProgress) {
        // UNKNOWN is the result for any successful query whose status matches no branch below, for
        // example a 200 with no recognised verdict or a 413 reply.
        ScanManagerImpl.ScanResultInternal scanResult = ScanManagerImpl.ScanResultInternal.UNKNOWN;

        // open cache
        reputationCache.open();

        // queryScanbox returns true only when the transport result is OK and the status is not
        // 401, 408 or 5xx, so every status handled below comes from a completed reply.
        if (queryScanbox(apkFile, retryHelper, fetchSkeleton, report, idleScanProgress)) {
            // A 200 reply counts as a detection only when the verdict header reads "infected" or
            // "grayware"; any other 200 matches none of the later branches and stays UNKNOWN.
            if (this.query.statusCode == 200 && parseScanVerdict() != 0) {
                int verdict = parseScanVerdict();

                // get sha1 from file (From apk or other file)
                final String scannedSha1 = apkFile.getSha1();
                // The header may be absent, and a null name is passed on to DecisionEngine
                // unchanged.
                String infectionName = this.query.responseHeaders.get("X-TelteNo-Infection-Name");

                // strip surrounding quotes
                if (infectionName != null && infectionName.length() > 1 &&
                        infectionName.charAt(0) == '"' &&
                        infectionName.charAt(infectionName.length() - 1) == '"') {
                    // A value of "\"Trojan.X\"" becomes Trojan.X; a lone quote character has
                    // length 1 and is kept as it is.
                    infectionName = infectionName.substring(1, infectionName.length() - 1);
                }

                // The last argument is true only for verdict 1 (infected); grayware passes false.
                DecisionEngine.applyInfection(infection, scannedSha1, infectionName, verdict == 1);

                report.verdict = FileScanReport.Verdict.SCANBOX_DETECTION;

                if (verdict == 1) {
                    scanResult = ScanManagerImpl.ScanResultInternal.INFECTED;
                    report.detection = FileScanReport.Detection.MALWARE;
                } else {
                    scanResult = ScanManagerImpl.ScanResultInternal.INFECTED_PUA;
                    report.detection = FileScanReport.Detection.PUA;
                }
            } else if (this.query.statusCode == 204) {
                scanResult = ScanManagerImpl.ScanResultInternal.CLEAN;
                report.detection = FileScanReport.Detection.CLEAN;
                report.verdict = FileScanReport.Verdict.SCANBOX_CLEAN;
            } else if (this.query.statusCode == 413) {
                // Only the report records the size rejection; scanResult stays UNKNOWN.
                report.verdict = FileScanReport.Verdict.SCANBOX_TOO_LARGE;
            } else if (this.query.statusCode == 429) {
                scanResult = ScanManagerImpl.ScanResultInternal.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
                report.verdict = FileScanReport.Verdict.SCANBOX_IDLE_SIZE_EXCEEDED;
            } else if (this.query.statusCode == 399) {
                // the scan box asks for a skeleton APK
                scanResult = ScanManagerImpl.ScanResultInternal.USE_SKELETON;
            }

            // TTLUtil turns the Expires header into seconds, and only a positive value leads to
            // caching, so a reply without Expires is never stored.
            long ttl;
            if ((ttl = com.telteno.ufo.util.TTLUtil.ttlSeconds(this.query.responseHeaders.get("Expires"))) > 0) {
                // Whatever result the branches above chose is cached, including UNKNOWN and
                // USE_SKELETON, keyed by the file's SHA-1 together with the infection hash.
                final ReputationCacheItem dbItem =
                        ReputationCacheItem.fromScanResult(apkFile.getSha1(), (int) ttl,
                                                           scanResult,
                                                           infection.hash);

                // Open cache connection
                reputationCache.open();

                reputationCache.store(dbItem);
            }
        } else {
            // The flags are checked in a fixed order (expired, cancelled, auth network error,
            // unknown), and ERROR covers every other failure, including a CANCELLED query result,
            // which sets no flag.
            if (this.expired) {
                scanResult = ScanManagerImpl.ScanResultInternal.EXPIRED;
            } else if (this.cancelled) {
                scanResult = ScanManagerImpl.ScanResultInternal.CANCELLED;
            } else if (this.authNetworkError) {
                scanResult = ScanManagerImpl.ScanResultInternal.AUTHENTICATION_ERROR;
            } else if (this.unknown) {
                scanResult = ScanManagerImpl.ScanResultInternal.UNKNOWN;
            } else {
                scanResult = ScanManagerImpl.ScanResultInternal.ERROR;
            }

        }

        // Only the numeric result code is logged, not the file or its hash.
        ReleaseLogger.info("sb: " + scanResult.code);

        return scanResult;
    }

    /**
     * Returns true as soon as one attempt gets an acceptable reply; every other outcome returns
     * false, and the flags set along the way tell scanFile why.
     */
    private boolean queryScanbox(ApkFile apkFile, RetryHelper retryHelper, boolean fetchSkeleton, FileScanReport report, long idleScanProgress) {
        // The flags are cleared so a result from an earlier scan on this instance cannot leak into
        // this one.
        expired = false;
        authNetworkError = false;
        unknown = false;
        cancelled = false;

        try {
            boolean tryAlloc = true;
            // The metadata body is built once and reused on every retry, so package info is loaded
            // at most once per call.
            final String dataParam = buildScanRequestBody(apkFile);
            final NetworkStatusMonitor monitor = NetworkStatusMonitor.getInstance();

            while (tryAlloc) {
                // The URI is rebuilt on every attempt, so a retry after a 401 reads the connection
                // parameters again after resetCache.
                final URI requestUri = buildScanUri(fetchSkeleton, idleScanProgress);
                final String sha1 = apkFile.getSha1();


                // Open cache
                reputationCache.open();

                // The cached score counts failed queries for this hash; at 10 or more the file is
                // skipped, while an empty hash always bypasses the check.
                if (TextUtils.isEmpty(sha1) || this.reputationCache.getCachedScore(sha1) < 10) {
                    IcapQuery.QueryResult scanResult;

                    if (monitor.isNetworkAllowed(ScanManagerImpl.getAppContext())) {
                        // Headers are fetched again on every attempt, and this call may throw the
                        // authentication exceptions caught at the bottom of the method.
                        this.query.extraHeaders = connectionParameters.getHeaders("scan", "fso");
                        if (dataParam != null) {
                            // The trailer key and value are checked the same way as any extra
                            // header; the value is URL-encoded JSON, which is plain ASCII, and an
                            // IllegalArgumentException thrown here is not caught by this method.
                            if (TextUtils.isEmpty("X-Object-Meta") || TextUtils.isEmpty(dataParam)
                                    || !"X-Object-Meta".startsWith("X-")) {
                                throw new IllegalArgumentException("Extra request header needs to start with X-");
                            }
                            if (!IcapQuery.hasOnlyAllowedChars("X-Object-Meta", 32, 127, "()<>@,;:\\\"/[]?={}")) {
                                throw new IllegalArgumentException("Header key can only contain ASCII characters.");
                            }
                            if (!IcapQuery.isPrintable(dataParam)) {
                                throw new IllegalArgumentException("Header value can only contain 8-bit characters.");
                            }
                            this.query.trailers.put("X-Object-Meta", dataParam);
                        }

                        // bytesSent and completed still describe the previous request on this
                        // query object: if it stopped after sending 4096 bytes, progress grows by
                        // 4096; if it completed, progress starts again at 0.
                        if (!this.query.completed) {
                            this.idleScanProgress += this.query.bytesSent;
                        }
                        else {
                            this.idleScanProgress = 0;
                        }

                        // Sends the file from disk; afterwards the query holds the new status
                        // code, headers, byte counts and elapsed time.
                        scanResult = this.query.queryFile(requestUri, new File(apkFile.getAbsolutePath()));
                        // Telemetry uses only three outcomes: OK becomes SUCCESS, READ_TIMEOUT
                        // becomes TIMEOUT, and every other transport result becomes ERROR.
                        ServiceQueryReport.QueryResult serviceResult = ServiceQueryReport.QueryResult.ERROR;
                        if (scanResult == IcapQuery.QueryResult.OK) {
                            serviceResult = ServiceQueryReport.QueryResult.SUCCESS;
                        } else if (scanResult == IcapQuery.QueryResult.READ_TIMEOUT) {
                            serviceResult = ServiceQueryReport.QueryResult.TIMEOUT;
                        }

                        final long bytesSent = this.query.bytesSent;
                        final long bytesReceived = this.query.bytesReceived;
                        final long elapsedMillis = this.query.elapsedMillis;
                        // The history is copied and then cleared, so each telemetry entry lists
                        // only the statuses from its own attempt.
                        ArrayList statusHistory = new ArrayList<>();
                        statusHistory.addAll(this.query.statusHistory);
                        this.query.statusHistory.clear();
                        final boolean isSkeleton = apkFile.isSkeleton();

                        // The first attempt creates the scanbox report, and each retry adds one
                        // more query entry to it.
                        if (report.scanboxReport == null) {
                            report.scanboxReport = new ScanboxQueryReport(serviceResult, bytesSent, bytesReceived, elapsedMillis, scanResult, statusHistory, isSkeleton);
                        } else {
                            report.scanboxReport.addScanboxQuery(serviceResult, bytesSent, bytesReceived, elapsedMillis, scanResult, statusHistory, isSkeleton);
                        }
                    } else {
                        // With network use not allowed, nothing is sent and no telemetry is
                        // recorded, so the query's status code is still the one from its previous
                        // request.
                        scanResult = IcapQuery.QueryResult.CANT_CONNECT;
                    }

                    ReleaseLogger.info("sbq: " + scanResult.code);

                    int code = this.query.statusCode;

                    // True for 408 and for every 5xx status, the replies that are treated as
                    // failures and counted against the file.
                    boolean statusOK = code == 408 || (code >= 500 && code < 600);

                    // A success is an OK transport result with a status outside 401, 408 and 5xx,
                    // for example 200, 204, 399, 413 or 429.
                    if (scanResult == IcapQuery.QueryResult.OK && !statusOK && code != 401) {
                        return true;
                    } else if (scanResult == IcapQuery.QueryResult.CANCELLED) {
                        // do not update the cache
                        return false;
                    } else {
                        // Only read timeouts, protocol errors and 408 or 5xx statuses add to the
                        // failure count; CANT_CONNECT and 401 are not counted.
                        if (scanResult == IcapQuery.QueryResult.READ_TIMEOUT ||
                                scanResult == IcapQuery.QueryResult.UNEXPECTED_100 ||
                                scanResult == IcapQuery.QueryResult.UNEXPECTED_CLOSE ||
                                scanResult == IcapQuery.QueryResult.MALFORMED_REPLY ||
                                this.query.statusCode == 408 || (this.query.statusCode >= 500 && this.query.statusCode < 600)) {
                            // Update the failure count, not for an empty sha1
                            final String failedSha1 = apkFile.getSha1();

                            reputationCache.open();

                            // When t2 holds 500 or more rows, rows whose c3 expiry time is already
                            // past are deleted first, and then, if 500 or more are still left, the
                            // 50 rows with the earliest c3.
                            if (!TextUtils.isEmpty(failedSha1)) {
                                // trim table if needed
                                if (DatabaseUtils.queryNumEntries(reputationCache.database,
                                                                  "t2") >= 500L) {
                                    // delete timed out elements
                                    reputationCache.database
                                            .delete("t2", "c3 < ? ", new String[] { String
                                                    .valueOf(System.currentTimeMillis()) });

                                    // purge if needed
                                    if (DatabaseUtils.queryNumEntries(reputationCache.database,
                                                                      "t2") >= 500L) {
                                        // delete the 50 oldest elements
                                        try {
                                            // A failed purge is ignored on purpose, so the failure
                                            // count below is still updated.
                                            final String purgeTxStatement = "DELETE from t2 WHERE c1 IN (SELECT c1 from t2 ORDER BY c3 ASC LIMIT 50 )";

                                            reputationCache.database.execSQL(purgeTxStatement);
                                        } catch (SQLException e) {
                                        }
                                    }
                                }

                                // A score of 0 is treated as no row yet: a new row is inserted
                                // with an expiry five hours ahead (18,000,000 ms); otherwise only
                                // c4 is updated and the expiry stays as it was.
                                final int number = reputationCache.getCachedScore(failedSha1);

                                final String[] selectionArgs = { failedSha1 };

                                final ContentValues values = new ContentValues();

                                // The stored count is the previous score plus one, so a file that
                                // failed 3 times now holds 4, and at 10 it is skipped.
                                values.put("c4", number + 1);

                                if (number == 0) {
                                    // Not existing on the cache, store
                                    values.put("c2", failedSha1);
                                    values.put("c3", System.currentTimeMillis() + 5 * 60 * 60 * 1000);

                                    reputationCache.database
                                            .insert("t2", null, values);
                                } else {
                                    reputationCache.database
                                            .update("t2", values, "c2 = ? ", selectionArgs);
                                }
                            }
                        }

                        // After a 401 the cached connection parameters are dropped, and the next
                        // attempt fetches new headers and a new URI.
                        if (code == 401) {
                            // reset the cached connection parameters after an authentication failure
                            connectionParameters.resetCache();
                        }
                    }
                } else {
                    // too many failed queries for this file
                    this.unknown = true;
                    // The skip ends the scan at once, without a network request or a retry, and
                    // scanFile reports UNKNOWN.
                    return false;
                }

                // Any failure that is not a cancellation leaves the loop unless a helper with
                // retries left returns true from waitForRetry.
                tryAlloc = false;

                if (retryHelper != null && retryHelper.retriesLeft > 0) {
                    // The helper is published on the instance only for the length of the wait.
                    this.retryHelper = retryHelper;

                    tryAlloc =this.retryHelper.waitForRetry();

                    this.retryHelper = null;
                }
            }
        } catch (UltralightAuthenticationException e) {
            expired = true;
        } catch (UltralightAuthNetworkException e) {
            authNetworkError = true;
        }

        return false;
    }

    /**
     * Each certificate becomes an object with optional "sha1" and "certificate" keys, in the set's
     * iteration order; a null set gives an empty array.
     */
    private static JSONArray buildCertificatesJson(ApkFile apkFile) {
        JSONArray certificatesArray = new JSONArray();
        Set<ApkFile.CertificateData> certificates = apkFile.getCertificates();
        if (certificates != null) {
            for (Iterator<ApkFile.CertificateData> iterator = certificates.iterator(); iterator.hasNext(); ) {
                ApkFile.CertificateData certData = iterator.next();
                JSONObject certificateObject = new JSONObject();
                String sha1 = certData.sha1;
                if (sha1 != null) {
                    try {
                        certificateObject.put("sha1", sha1);
                    } catch (JSONException e) {}
                }
                String encoded = certData.base64Encoded.toString();
                if (encoded != null) {
                    try {
                        certificateObject.put("certificate", encoded);
                    } catch (JSONException e) {}
                }
                certificatesArray.put(certificateObject);
            }
        }
        return certificatesArray;
    }

    /**
     * Copies the permission names in the set's iteration order; a null set gives an empty array.
     */
    private static JSONArray buildPermissionsJson(ApkFile apkFile) {

        JSONArray permissionsArray = new JSONArray();

        Set<String> permissionsSet = apkFile.getPermissions();

        if (permissionsSet != null) {
            Iterator<String> iterator = permissionsSet.iterator();
            while (iterator.hasNext()) {
                String permission = iterator.next();
                permissionsArray.put(permission);
            }
        }

        return permissionsArray;
    }

    /**
     * Holds only network_type; with org.json, putting a null value removes the key, so a null
     * network type leaves the object empty.
     */
    private static JSONObject buildDeviceJson() {

        final JSONObject deviceObject = new JSONObject();

        final String networkType = NetworkTypeUtil.getNetworkTypeName();
        try {
            deviceObject.put("network_type", networkType);
        } catch (JSONException e) {
        }

        return deviceObject;
    }

    /**
     * Builds the metadata JSON sent as the X-Object-Meta trailer: size, SHA-1 and device info for
     * every file, plus package details, certificates, permissions and skeleton origin data for
     * APKs.
     */
    private static String buildScanRequestBody(ApkFile apkFile) {
        JSONObject requestJson = new JSONObject();


        final long size = apkFile.getSize();
        try {
            requestJson.put("file_size", size);
        } catch (JSONException e) {
        }

        final String sha1 = apkFile.getSha1();
        if (sha1 != null) {
            try {
                requestJson.put("sha1", sha1);
            } catch (JSONException e) {
            }
        }

        final JSONObject deviceJson = buildDeviceJson();
        try {
            requestJson.put("device", deviceJson);
        } catch (JSONException e) {
        }

        // Package info is loaded on demand only when a field is still null and the file is not
        // already marked as having no package info.
        if (apkFile.getFileType() == ScannableFile.FileType.APK) {
            ApkFile handle = (ApkFile)apkFile;

            if (handle.appLabel == null && !handle.packageInfoMissing) {
                handle.loadPackageInfo();
            }

            final String appName = handle.appLabel;
            if (appName != null) {
                try {
                    requestJson.put("application_name", appName);
                } catch (JSONException e) {
                }
            }

            if (handle.installer == null && !handle.packageInfoMissing) {
                handle.loadPackageInfo();
            }

            final String installer = handle.installer;
            if (installer != null) {
                try {
                    requestJson.put("installer", installer);
                } catch (JSONException e) {
                }
            }

            final String packageName = handle.getPackageName();
            if (packageName != null) {
                try {
                    requestJson.put("package_name", packageName);
                } catch (JSONException e) {
                }
            }

            if (handle.versionName == null && !handle.packageInfoMissing) {
                handle.loadPackageInfo();
            }
            final String appVersion = handle.versionName;
            if (appVersion != null) {
                try {
                    requestJson.put("app_version", appVersion);
                } catch (JSONException e) {
                }
            }

            final JSONArray certificates = buildCertificatesJson(handle);
            try {
                requestJson.put("certificates", certificates);
            } catch (JSONException e) {
            }

            final JSONArray permissions = buildPermissionsJson(handle);
            try {
                requestJson.put("uses_permissions", permissions);
            } catch (JSONException e) {
            }

            // A skeleton APK also reports the size and SHA-1 of the file it was built from, so the
            // service can relate the two.
            if (apkFile.isSkeleton()) {
                final SkeletonApkFile skeletonHandle = (SkeletonApkFile)handle;
                final JSONObject skeletonData = new JSONObject();
                final long originalSize = skeletonHandle.originalSize;
                try {
                    skeletonData.put("orig_file_size", originalSize);
                } catch (JSONException e) {
                }

                final String originalSha1 = skeletonHandle.originalSha1;
                if (originalSha1 != null) {
                    try {
                        skeletonData.put("orig_sha1", originalSha1);
                    } catch (JSONException e) {
                    }
                }

                try {
                    requestJson.put("skeleton_apk", skeletonData);
                } catch (JSONException e) {
                }
            }
        }

        String encodedData = null;
        try {
            // The whole JSON text is form-encoded, so "{" becomes %7B and a space becomes "+";
            // UTF-8 is always supported by Java, so in practice the method does not return null.
            encodedData = URLEncoder.encode(requestJson.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encodedData;
    }

    /**
     * Starts from the service URL, adds the respmod parameters, then appends each extra parameter
     * as &key=value without encoding it.
     */
    private URI buildScanUri(boolean fetchSkeleton,
                             long idleScanProgress) throws UltralightAuthNetworkException, UltralightAuthenticationException {
        final String uri = connectionParameters.getServiceUrl("scan", "fso");
        final StringBuilder requestUri = new StringBuilder(uri);
        connectionParameters.appendRespmodParams(requestUri, fetchSkeleton);
        final Map<String, String> params = connectionParameters.getParams("scan", "fso");
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                final String key = param.getKey();
                final String value = param.getValue();
                requestUri.append("&");
                requestUri.append(key).append("=").append(value);
            }
        }

        // idle scan progress
        if (idleScanProgress >= 0) {
            final String progress = String.valueOf(idleScanProgress);

            requestUri.append("&");
            requestUri.append("idle_scan_progress").append("=").append(progress);
        }

        // URI.create throws IllegalArgumentException if the assembled text is not a valid URI.
        return URI.create(requestUri.toString());
    }

    /**
     * Returns the stored recipe while its expiry time is still in the future; otherwise it asks
     * the service and returns null when the request or reply does not qualify.
     */
    public final String fetchSkeletonRecipe(PersistentStorage persistentStorage) {
        String recipe = null;


        long validUntil;

        // Read current valid
        validUntil = persistentStorage.getLong("ULSETT_z22");

        if (validUntil > System.currentTimeMillis()) {
            recipe = persistentStorage.getString("ULSETT_z23");
        } else {
            // no recipe or expired
            URI uri = null;

            try {
                // An authentication failure here is ignored, so uri stays null and the method
                // returns null.
                uri = buildScanUri(false, -1);
            } catch (UltralightAuthenticationException e) {
            } catch (UltralightAuthNetworkException e) {
            }

            if (uri != null) {

                // This request reuses the shared query object, so it overwrites the response
                // headers and status left by any earlier scan.
                IcapQuery.QueryResult result = query.query(uri);

                if (result == IcapQuery.QueryResult.OK) {
                    String optionsTtl = query.responseHeaders.get("Options-TTL");
                    byte[] body = query.body;
                    String bodyType = query.responseHeaders.get("Opt-body-type");

                    long parsedTTL = 0;
                    String tempRecipe = null;

                    // The reply is used only when its body type is "Skeleton-APK-Recipe"; a
                    // missing or non-numeric Options-TTL leaves the TTL at 0.
                    if ("Skeleton-APK-Recipe".equals(bodyType)) {
                        if (optionsTtl != null) {
                            try {
                                parsedTTL = Long.parseLong(optionsTtl);
                            } catch (NumberFormatException e) {
                            }
                        }

                        if (body != null) {
                            try {
                                tempRecipe = new String(body, "UTF-8");
                            } catch (UnsupportedEncodingException e) { }
                        }
                    }

                    // Write to storage
                    if (parsedTTL > 0 && tempRecipe != null) {
                        validUntil = System.currentTimeMillis() + parsedTTL * 1000;
                        persistentStorage.setLong("ULSETT_z22", validUntil);
                        persistentStorage.setString("ULSETT_z23", tempRecipe);

                        recipe = tempRecipe;
                    }
                }
            }
        }

        return recipe;
    }
    /**
        Get the verdict when the status code is 200
     */
    private int parseScanVerdict() {
        // "infected" gives 1 and "grayware" gives 2; a missing header or any other value gives 0,
        // which scanFile does not treat as a detection.
        final String scanVerdictString = this.query.responseHeaders.get("X-TelteNo-Scan-Result");

        int verdict = 0;

        if ("infected".equals(scanVerdictString)) {
            verdict = 1;
        } else if ("grayware".equals(scanVerdictString)) {
            verdict = 2;
        }
        return verdict;
    }
}
