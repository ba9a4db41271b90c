/*
 * Decides a scan verdict for an APK file by combining DecisionEngine with cached and online
 * reputation. scan builds result sets from the file, may fill them from the cache, and returns
 * early on a final verdict. Otherwise it calls OrspReputationChecker.query in a loop, re-evaluates
 * after each batch and retries failed rounds through a RetryHelper. Each query's traffic
 * accumulates in the FileScanReport, and the final verdict sets the report's detection and
 * verdict.
 */
package com.telteno.ufo.orsp;

import com.telteno.ufo.Infection;
import com.telteno.ufo.PersistentStorage;
import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.network.NetworkStatusMonitor;
import com.telteno.ufo.scanner.ApkFile;
import com.telteno.ufo.scanner.DecisionEngine;
import com.telteno.ufo.scanner.RetryHelper;
import com.telteno.ufo.telemetry.FileScanReport;
import com.telteno.ufo.telemetry.ServiceQueryReport;
import com.telteno.ufo.util.ReleaseLogger;

import java.util.ArrayList;

public class OrspScan {
    public final OrspReputationChecker checker;
    private boolean cancelled = false;
    /**
     * Non-null only while scan waits in waitForRetry.
     */
    public RetryHelper retryHelper = null;

    public OrspScan(OrspReputationChecker checker) {
        this.checker = checker;
    }

    /**
     * Maps a verdict to report fields, where usedCache picks the CACHE_ variant over the ORSP_
     * one. For a clean verdict the clean method decides, and SCANBOX gives CACHE_NODETECTION
     * regardless of usedCache. Other results leave the report unchanged.
     */
    private static void applyVerdict(FileScanReport report, DecisionEngine.Verdict verdict, boolean usedCache) {
        if (verdict.result == ScanManagerImpl.ScanResultInternal.INFECTED) {
            report.detection = FileScanReport.Detection.MALWARE;

            if (usedCache) {
                report.verdict = FileScanReport.Verdict.CACHE_DETECTION;
            } else {
                report.verdict = FileScanReport.Verdict.ORSP_DETECTION;
            }
        } else if (verdict.result == ScanManagerImpl.ScanResultInternal.INFECTED_PUA) {
            report.detection = FileScanReport.Detection.PUA;

            if (usedCache) {
                report.verdict = FileScanReport.Verdict.CACHE_DETECTION;
            } else {
                report.verdict = FileScanReport.Verdict.ORSP_DETECTION;
            }
        } else if (verdict.result == ScanManagerImpl.ScanResultInternal.CLEAN) {
            report.detection = FileScanReport.Detection.CLEAN;

            switch (verdict.cleanMethod) {
                case SCANBOX:
                    report.verdict = FileScanReport.Verdict.CACHE_NODETECTION;
                    break;
                case NORMAL:
                    if (usedCache) {
                        report.verdict = FileScanReport.Verdict.CACHE_CLEAN;
                    } else {
                        report.verdict = FileScanReport.Verdict.ORSP_CLEAN;
                    }
                    break;

                case _101:
                    if (usedCache) {
                        report.verdict = FileScanReport.Verdict.CACHE_101;
                    } else {
                        report.verdict = FileScanReport.Verdict.ORSP_101;
                    }
                    break;
            }
        }
    }

    /**
     * Returns a final verdict, or CANCELLED, EXPIRED, AUTHENTICATION_ERROR or ERROR. A null
     * retryHelper ends the scan after the first failed round.
     */
    public final ScanManagerImpl.ScanResultInternal scan(
            final ApkFile file, Infection infection, RetryHelper retryHelper, FileScanReport report) {
        setCancelled(false);

        DecisionEngine.Verdict verdict = new DecisionEngine.Verdict(ScanManagerImpl.ScanResultInternal.UNKNOWN,
                DecisionEngine.Verdict.CleanMethod.NORMAL);

        // Prepare resultsets from apk file
        ArrayList<OrspResultSet> resultSets = DecisionEngine.buildResultSets(file);

        // With ULSETT_z2 off the verdict stays UNKNOWN, so the scan goes on to the online query.
        if (PersistentStorage.getInstance().getBoolean("ULSETT_z2")) {
            // Decide on the scan outcome using internal resources
            OrspReputationChecker.applyCachedReputation(resultSets);
            verdict = DecisionEngine.evaluate(file, resultSets, infection);
        }

        ReleaseLogger.info("cfr: " + verdict.result.name() + " " + verdict.cleanMethod.name());
        // A cache-based final verdict returns here with usedCache true and no traffic recorded.
        if (verdict.result == ScanManagerImpl.ScanResultInternal.CANCELLED
                || verdict.result == ScanManagerImpl.ScanResultInternal.CLEAN
                || verdict.result == ScanManagerImpl.ScanResultInternal.INFECTED
                || verdict.result == ScanManagerImpl.ScanResultInternal.INFECTED_PUA) {
            applyVerdict(report, verdict, true);
            return verdict.result;
        }

        // A cancel arriving between setCancelled(false) and here skips the loop, and the cancelled
        // flag then leads to the CANCELLED return below.
        boolean done = !isCancelled();

        OrspReputationChecker.QueryResult queryResult = new OrspReputationChecker.QueryResult(
                OrspReputationChecker.QueryResult.QueryOutcome.ERROR, 0, 0, 0);
        NetworkStatusMonitor networkMonitor = NetworkStatusMonitor.getInstance();

        while (done) {
            // Without network permission no query is sent, and the round counts as ERROR.
            if (networkMonitor.isNetworkAllowed(ScanManagerImpl.getAppContext())) {
                // Query the cloud for reputation info
                queryResult = checker.query(resultSets);
                ServiceQueryReport.QueryResult result = ServiceQueryReport.QueryResult.SUCCESS;

                switch (queryResult.outcome) {
                    case CANCELLED:
                    case EXPIRED:
                    case ERROR:
                        result = ServiceQueryReport.QueryResult.ERROR;
                        break;

                    case OK:
                    case OK_MORE_AVAILABLE:
                        result = ServiceQueryReport.QueryResult.SUCCESS;
                        break;

                    case ERROR_TIMEOUT:
                    case AUTHENTICATION_TIMEOUT:
                        result = ServiceQueryReport.QueryResult.TIMEOUT;
                        break;
                }

                // AUTHENTICATION_TIMEOUT rounds are left out of the service report; other outcomes
                // add their traffic, the first one creating the report.
                if (queryResult.outcome != OrspReputationChecker.QueryResult.QueryOutcome.AUTHENTICATION_TIMEOUT) {
                    long uploadBytes = queryResult.uploadBytes;
                    long elapsedMs = queryResult.elapsedMs;
                    long downloadBytes = queryResult.downloadBytes;

                    if (report.serviceReport == null) {
                        report.serviceReport = new ServiceQueryReport(result,
                                uploadBytes, downloadBytes, elapsedMs);
                    } else {
                        report.serviceReport.accumulate(result,
                                uploadBytes, downloadBytes, elapsedMs);
                    }
                }
            } else {
                queryResult.outcome = OrspReputationChecker.QueryResult.QueryOutcome.ERROR;
            }

            // Decide on the scan outcome using received reputation + internal resources
            verdict = DecisionEngine.evaluate(file, resultSets, infection);

            if (verdict.result == ScanManagerImpl.ScanResultInternal.CANCELLED
                    || verdict.result == ScanManagerImpl.ScanResultInternal.CLEAN
                    || verdict.result == ScanManagerImpl.ScanResultInternal.INFECTED
                    || verdict.result == ScanManagerImpl.ScanResultInternal.INFECTED_PUA) {
                break;
            }

            // Do we need to repeat until scan completes?
            switch (queryResult.outcome) {
                case OK:
                case CANCELLED:
                case EXPIRED:
                    done = false;
                    break;

                case ERROR:
                case ERROR_TIMEOUT:
                case AUTHENTICATION_TIMEOUT:
                    // Failed rounds retry only while retriesLeft is above zero, and the return
                    // value of waitForRetry decides whether to go on.
                    done = (retryHelper != null && retryHelper.retriesLeft > 0);
                    if (done) {
                        this.retryHelper = retryHelper;
                        done = this.retryHelper.waitForRetry();
                        this.retryHelper = null;
                    }
                    break;
            }
        }

        ReleaseLogger.info("fr: " + verdict.result.name() + " " + verdict.cleanMethod.name());
        // Cancellation takes precedence, then EXPIRED, then AUTHENTICATION_TIMEOUT; an open
        // verdict after any outcome but OK gives ERROR, for example when retries run out after a
        // timeout.
        if (queryResult.outcome == OrspReputationChecker.QueryResult.QueryOutcome.CANCELLED ||
                cancelled) {
            return ScanManagerImpl.ScanResultInternal.CANCELLED;
        } else if (queryResult.outcome == OrspReputationChecker.QueryResult.QueryOutcome.EXPIRED) {
            return ScanManagerImpl.ScanResultInternal.EXPIRED;
        } else if (queryResult.outcome == OrspReputationChecker.QueryResult.QueryOutcome.AUTHENTICATION_TIMEOUT) {
            return ScanManagerImpl.ScanResultInternal.AUTHENTICATION_ERROR;
        } else if (verdict.result != ScanManagerImpl.ScanResultInternal.CANCELLED
                && verdict.result != ScanManagerImpl.ScanResultInternal.CLEAN
                && verdict.result != ScanManagerImpl.ScanResultInternal.INFECTED
                && verdict.result != ScanManagerImpl.ScanResultInternal.INFECTED_PUA
                && queryResult.outcome != OrspReputationChecker.QueryResult.QueryOutcome.OK) {
            return ScanManagerImpl.ScanResultInternal.ERROR;
        }

        // Reached with a final verdict, or with an open one after an OK round; in the latter case
        // applyVerdict changes nothing and the open result is returned.
        applyVerdict(report, verdict, false);
        return verdict.result;
    }

    /**
     * Lock-guarded accessors for the flag that scan clears at the start.
     */
    private synchronized boolean isCancelled() {
        return cancelled;
    }

    public final synchronized void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
