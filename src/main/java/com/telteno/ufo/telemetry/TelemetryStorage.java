/*
 * Keeps a single running UltralightTelemetry, adds scan events to it and persists it to the app
 * file "ultralight_telemetry.dat". Collection follows the ULSETT_a5 setting, through a listener
 * registered at construction. When the setting is off, the in-memory object is null, the file is
 * deleted and every record call does nothing. Sending is a two-step handshake. drainTelemetry
 * hands out the current totals and swaps in a fresh object, then endSnapshot(success) either keeps
 * the fresh object or merges the drained totals back from the file. While a snapshot is pending
 * nothing is saved, so the file keeps the pre-drain totals for that merge. All state changes run
 * under the instance lock.
 */
package com.telteno.ufo.telemetry;

import android.content.Context;

import com.telteno.ufo.PersistentStorage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class TelemetryStorage implements PersistentStorage.SettingChangedListener {
    /**
     * There is one instance per process. It is created by the first getInstance call and keeps
     * that call's Context.
     */
    private static TelemetryStorage instance;
    private final Context context;
    /**
     * This flag is true between drainTelemetry and endSnapshot. While it is set, saves are skipped
     * and drainTelemetry returns null.
     */
    private boolean snapshotPending = false;
    /**
     * The field is null whenever enabled is false. Every method that touches it checks enabled
     * first.
     */
    private UltralightTelemetry telemetry;
    private boolean enabled;

    /**
     * The listener is registered before the flag is read, so a later change to ULSETT_a5 reaches
     * setEnabled. The file is loaded only when collection is on.
     */
    private TelemetryStorage(Context context) {
        PersistentStorage storage = PersistentStorage.getInstance();
        storage.addListener("ULSETT_a5", this);
        this.enabled = storage.getBoolean("ULSETT_a5");
        this.context = context;
        if (this.enabled) {
            this.telemetry = UltralightTelemetry.loadOrCreate(this.context, "ultralight_telemetry.dat");
        }
    }

    /**
     * The static synchronized modifier and the inner block both lock TelemetryStorage.class, so
     * two threads cannot create separate instances. A context passed after the first call is
     * ignored.
     */
    public static synchronized TelemetryStorage getInstance(Context context) {
        TelemetryStorage telemetryStorage;
        synchronized (TelemetryStorage.class) {
            if (instance == null) {
                instance = new TelemetryStorage(context);
            }
            telemetryStorage = instance;
        }
        return telemetryStorage;
    }

    /**
     * Adds one scan event to the running totals. A single event can touch five groups: scan type,
     * detection, the optional service, scanbox and doorman query reports, and the verdict. Enum
     * values not listed are ignored. The result is saved right away unless a snapshot is pending.
     */
    public final synchronized void recordFileScan(FileScanReport report) {
        if (this.enabled) {
            UltralightTelemetry local_telemetry = this.telemetry;

            // Each scan type bumps one counter that TelemetrySender exports as a
            // scanned_files_on_* key. For example, MEMCARD_INSERTED raises lastScanTime, which is
            // sent as scanned_files_on_memcard_insert.
            switch (report.scanType) {
                case API_CALL:
                    local_telemetry.lastUpdateTime++;
                    break;
                case IDLE:
                    local_telemetry.sessionTime++;
                    break;
                case MEMCARD_INSERTED:
                    local_telemetry.lastScanTime++;
                    break;
                case ON_INSTALL:
                    local_telemetry.launchCount++;
                    break;
                case BOOT_SCAN:
                    local_telemetry.bytesSent++;
                    break;
                default:
                    //do nothing
                    break;
            }

            switch (report.detection) {
                case MALWARE:
                    local_telemetry.bytesReceived++;
                    break;
                case PUA:
                    local_telemetry.uptime++;
                    break;
                default:
                    // do nothing
                    break;
            }

            ServiceQueryReport service_report = report.serviceReport;
            // The report may carry no service query, in which case the ORSP totals stay as they
            // are.
            if (service_report != null) {
                OrspTelemetry orsp_telemetry = local_telemetry.orspTelemetry;
                // Fields are summed crosswise. The report's bytesReceived goes into errors, and
                // bytesSent goes into replies. TelemetrySender's keys rely on this exact pairing.
                orsp_telemetry.requests += service_report.queryCount;
                orsp_telemetry.errors += service_report.bytesReceived;
                orsp_telemetry.replies += service_report.bytesSent;
                orsp_telemetry.timeouts += service_report.errorCount;
                orsp_telemetry.cancellations += service_report.timeoutCount;
                orsp_telemetry.rttHistogram.record(service_report.successValues);
            }
            ScanboxQueryReport scanbox_report = report.scanboxReport;
            if(scanbox_report != null) {
                ScanboxTelemetry scanbox_telemetry = local_telemetry.scanboxTelemetry;
                ScanboxQueryTelemetry scanbox_query_telemetry = scanbox_telemetry.queryTelemetry;
                scanbox_query_telemetry.queryCount += scanbox_report.queryCount;
                scanbox_query_telemetry.successCount += scanbox_report.bytesSent;
                scanbox_query_telemetry.errorCount += scanbox_report.bytesReceived;
                scanbox_query_telemetry.timeoutCount += scanbox_report.errorCount;
                scanbox_query_telemetry.cancelCount += scanbox_report.timeoutCount;
                scanbox_query_telemetry.totalLatency += scanbox_report.successCount;
                // The same report is recorded into two errorStatistics objects, one under
                // queryTelemetry and one on scanbox_telemetry. Both are merged in endSnapshot.
                scanbox_query_telemetry.errorStatistics.recordReport(scanbox_report);
                scanbox_telemetry.rttHistogram.record(scanbox_report.successValues);
                scanbox_telemetry.errorStatistics.recordReport(scanbox_report);
                ScanboxReturnCodeStatistics return_code_statistics = scanbox_telemetry.returnCodeStatistics;
                // The cast requires returnCodes to hold Integers. Each value is unboxed, so a null
                // element would throw.
                for (int returnCode : (ArrayList<Integer>) scanbox_report.returnCodes) {
                    switch (returnCode) {
                        // -1 entries are skipped and are counted nowhere.
                        case -1: break;
                        case 100: return_code_statistics.returnCount1++; break;
                        case 200: return_code_statistics.returnCount2++; break;
                        case 202: return_code_statistics.returnCount3++; break;
                        case 204: return_code_statistics.returnCount4b++; break;
                        case 399: return_code_statistics.returnCount5b++; break;
                        case 400: return_code_statistics.returnCount6++; break;
                        case 401: return_code_statistics.returnCount7++; break;
                        case 408: return_code_statistics.returnCount8++; break;
                        case 413: return_code_statistics.returnCount9++; break;
                        case 429: return_code_statistics.returnCount10++; break;
                        case 503: return_code_statistics.returnCount4++; break;
                        // Codes with no case of their own are split by range. For example, 500
                        // adds to returnCount5 ("5xx") while 418 adds to returnCount13
                        // ("unknown"). 503 never gets here because it has its own case.
                        default:
                            if ((500 <= returnCode) && (returnCode <= 599)) {
                                return_code_statistics.returnCount5++;
                            } else {
                                return_code_statistics.returnCount13++;
                            }
                            break;
                    }
                }
            }
            DoormanQueryReport doorman_report = report.doormanReport;
            if(doorman_report != null) {
                DoormanTelemetry doorman_telemetry = local_telemetry.doormanTelemetry;
                doorman_telemetry.queries += doorman_report.queries;
                doorman_telemetry.successes += doorman_report.successes;
                doorman_telemetry.timeouts += doorman_report.timeouts;
                doorman_telemetry.errors += doorman_report.errors;
                // The report's sequence value is summed into cancellations, which the sender
                // exports as socket_exceptions.
                doorman_telemetry.cancellations += doorman_report.sequence;
                doorman_telemetry.sentBytes += doorman_report.sentBytes;
                doorman_telemetry.receivedBytes += doorman_report.receivedBytes;
                doorman_telemetry.retries += doorman_report.retries;
                doorman_telemetry.latencyTotal += doorman_report.latencyTotal;
                // Same scheme as the scanbox codes: -1 is skipped, and five listed codes have
                // their own counters. Any 500–599 code, 503 included, adds to cacheHits. Anything
                // else, such as 302, adds to cacheMisses.
                for (int returnCode2 : (ArrayList<Integer>) doorman_report.entries) {
                    switch (returnCode2) {
                        case -1: break;
                        case 200: doorman_telemetry.latencyMax++; break;
                        case 400: doorman_telemetry.connectFailures++; break;
                        case 401: doorman_telemetry.tlsFailures++; break;
                        case 403: doorman_telemetry.dnsFailures++; break;
                        case 429: doorman_telemetry.redirects++; break;
                        default:
                            if (((returnCode2 >= 500) & (returnCode2 <= 599))) {
                                doorman_telemetry.cacheHits++;
                            } else {
                                doorman_telemetry.cacheMisses++;
                            }
                            break;
                    }
                }
            }
            ScanVerdicts verdict_info = local_telemetry.scanVerdicts;

            // Exactly one verdict counter is raised per event. Verdict values not listed leave all
            // counters unchanged.
            switch (report.verdict) {
                case CACHE_CLEAN:
                    verdict_info.cacheCleanCount++;
                    break;
                case CACHE_101:
                    verdict_info.cache101Count++;
                    break;
                case CACHE_NODETECTION:
                    verdict_info.cacheNoDetectionCount++;
                    break;
                case CACHE_DETECTION:
                    verdict_info.cacheDetectionCount++;
                    break;
                case ORSP_CLEAN:
                    verdict_info.orspCleanCount++;
                    break;
                case ORSP_101:
                    verdict_info.orsp101Count++;
                    break;
                case ORSP_DETECTION:
                    verdict_info.orspDetectionCount++;
                    break;
                case SCANBOX_DETECTION:
                    verdict_info.scanboxDetectionCount++;
                    break;
                case SCANBOX_CLEAN:
                    verdict_info.scanboxCleanCount++;
                    break;
                case SCANBOX_TOO_LARGE:
                    verdict_info.scanboxTooLargeCount++;
                    break;
                case SCANBOX_IDLE_SIZE_EXCEEDED:
                    verdict_info.scanboxIdleSizeExceededCount++;
                    break;
                default:
                    //do nothing
                    break;
            }
            // Saving is skipped while a snapshot is pending, so that the file still holds the
            // totals last saved before drainTelemetry. endSnapshot(false) reloads those totals.
            // Events recorded meanwhile stay only in memory until endSnapshot saves.
            if (!this.snapshotPending) {
                this.telemetry.save(this.context, "ultralight_telemetry.dat");
            }
        }
    }

    /**
     * Puts one delay into six buckets with upper bounds at 28, 52, 76, 124 and 172 times 3600000.
     * For example, 200000000 is not below 187200000 but is below 273600000, so bucket2 is raised.
     * Negative values fall into bucket0.
     */
    public final synchronized void recordIdleScanDelay(long delay) {
        if (this.enabled) {
            IdleScanDelayTimeHistogram idleScanDelayHistogram = this.telemetry.idleScanDelayHistogram;
            if (delay < 100800000) {
                idleScanDelayHistogram.bucket0++;
            } else if (delay < 187200000) {
                idleScanDelayHistogram.bucket1++;
            } else if (delay < 273600000) {
                idleScanDelayHistogram.bucket2++;
            } else if (delay < 446400000) {
                idleScanDelayHistogram.bucket3++;
            } else if (delay < 619200000) {
                idleScanDelayHistogram.bucket4++;
            } else {
                idleScanDelayHistogram.bucket5++;
            }
            if (!this.snapshotPending) {
                this.telemetry.save(this.context, "ultralight_telemetry.dat");
            }
        }
    }

    /**
     * Same idea with bounds at 1, 2, 4, 8 and 16 times 3600000. For example, 10000000 is at least
     * 7200000 and below 14400000, so bucket2 is raised.
     */
    public final synchronized void recordIdleScanWait(long delay) {
        if (this.enabled) {
            IdleScanWaitTimeHistogram idleScanWaitHistogram = this.telemetry.idleScanWaitHistogram;
            if (delay < 3600000) {
                idleScanWaitHistogram.bucket0++;
            } else if (delay < 7200000) {
                idleScanWaitHistogram.bucket1++;
            } else if (delay < 14400000) {
                idleScanWaitHistogram.bucket2++;
            } else if (delay < 28800000) {
                idleScanWaitHistogram.bucket3++;
            } else if (delay < 57600000) {
                idleScanWaitHistogram.bucket4++;
            } else {
                idleScanWaitHistogram.bucket5++;
            }
            if (!this.snapshotPending) {
                this.telemetry.save(this.context, "ultralight_telemetry.dat");
            }
        }
    }

    /**
     * Returns the current totals, stamped with the drain time as lastSeen, and starts a new object
     * built from the same telemetry id and that time. It returns null when collection is off, or
     * when an earlier snapshot has not yet been ended. Only one snapshot can be out at a time.
     */
    public final synchronized UltralightTelemetry drainTelemetry() {
        UltralightTelemetry ultralightTelemetry = null;
        synchronized (this) {
            if (!this.snapshotPending) {
                if (this.enabled) {
                    this.snapshotPending = true;
                    ultralightTelemetry = this.telemetry;
                    ultralightTelemetry.lastSeen = new Date();
                    // From here on, record calls go to the new object and are not saved until
                    // endSnapshot.
                    this.telemetry = new UltralightTelemetry(ultralightTelemetry.telemetryId, ultralightTelemetry.lastSeen);
                }
            }
        }
        return ultralightTelemetry;
    }

    /**
     * Closes the snapshot opened by drainTelemetry. If none is pending, the call does nothing. If
     * collection was turned off in the meantime, only the flag is cleared.
     */
    public final synchronized void endSnapshot(boolean success) {
        if (this.snapshotPending) {
            this.snapshotPending = false;
            if (this.enabled) {
                // On success, the fresh object overwrites the file, and the drained totals are
                // dropped from storage.
                if (success) {
                    this.telemetry.save(this.context, "ultralight_telemetry.dat");
                } else {
                    // On failure, the file still holds the pre-drain totals because saves were
                    // skipped. These are loaded and every counter and histogram is added into the
                    // fresh object. createdAt is taken from the old data, so the next report
                    // covers the whole unsent period. The combined result is then saved. For
                    // example, 4 ON_INSTALL scans before the drain and 1 after give launchCount 5.
                    UltralightTelemetry oldTelemetry = UltralightTelemetry.loadOrCreate(this.context, "ultralight_telemetry.dat");
                    UltralightTelemetry local_telemetry = this.telemetry;
                    local_telemetry.createdAt = oldTelemetry.createdAt;
                    local_telemetry.launchCount += oldTelemetry.launchCount;
                    local_telemetry.sessionTime += oldTelemetry.sessionTime;
                    local_telemetry.lastScanTime += oldTelemetry.lastScanTime;
                    local_telemetry.lastUpdateTime += oldTelemetry.lastUpdateTime;
                    local_telemetry.bytesSent += oldTelemetry.bytesSent;
                    local_telemetry.bytesReceived += oldTelemetry.bytesReceived;
                    local_telemetry.uptime += oldTelemetry.uptime;

                    OrspTelemetry local_orsp_telemetry = local_telemetry.orspTelemetry;
                    OrspTelemetry orsp_telemetry = oldTelemetry.orspTelemetry;
                    local_orsp_telemetry.requests += orsp_telemetry.requests;
                    local_orsp_telemetry.replies += orsp_telemetry.replies;
                    local_orsp_telemetry.errors += orsp_telemetry.errors;
                    local_orsp_telemetry.timeouts += orsp_telemetry.timeouts;
                    local_orsp_telemetry.cancellations += orsp_telemetry.cancellations;
                    local_orsp_telemetry.rttHistogram.merge(orsp_telemetry.rttHistogram);

                    ScanboxTelemetry local_scanbox_telemetry = local_telemetry.scanboxTelemetry;
                    ScanboxTelemetry scanbox_telemetry = oldTelemetry.scanboxTelemetry;

                    ScanboxQueryTelemetry local_scanbox_query_telemetry = local_scanbox_telemetry.queryTelemetry;
                    ScanboxQueryTelemetry scanbox_query_telemetry = scanbox_telemetry.queryTelemetry;
                    local_scanbox_query_telemetry.queryCount += scanbox_query_telemetry.queryCount;
                    local_scanbox_query_telemetry.successCount += scanbox_query_telemetry.successCount;
                    local_scanbox_query_telemetry.errorCount += scanbox_query_telemetry.errorCount;
                    local_scanbox_query_telemetry.timeoutCount += scanbox_query_telemetry.timeoutCount;
                    local_scanbox_query_telemetry.cancelCount += scanbox_query_telemetry.cancelCount;
                    local_scanbox_query_telemetry.totalLatency += scanbox_query_telemetry.totalLatency;
                    local_scanbox_query_telemetry.errorStatistics.merge(scanbox_query_telemetry.errorStatistics);

                    local_scanbox_telemetry.rttHistogram.merge(scanbox_telemetry.rttHistogram);
                    local_scanbox_telemetry.errorStatistics.merge(scanbox_telemetry.errorStatistics);

                    ScanboxReturnCodeStatistics local_return_code_statistics = local_scanbox_telemetry.returnCodeStatistics;
                    ScanboxReturnCodeStatistics return_code_statistics = scanbox_telemetry.returnCodeStatistics;
                    local_return_code_statistics.returnCount1 += return_code_statistics.returnCount1;
                    local_return_code_statistics.returnCount2 += return_code_statistics.returnCount2;
                    local_return_code_statistics.returnCount3 += return_code_statistics.returnCount3;
                    local_return_code_statistics.returnCount4b += return_code_statistics.returnCount4b;
                    local_return_code_statistics.returnCount5b += return_code_statistics.returnCount5b;
                    local_return_code_statistics.returnCount6 += return_code_statistics.returnCount6;
                    local_return_code_statistics.returnCount7 += return_code_statistics.returnCount7;
                    local_return_code_statistics.returnCount8 += return_code_statistics.returnCount8;
                    local_return_code_statistics.returnCount9 += return_code_statistics.returnCount9;
                    local_return_code_statistics.returnCount10 += return_code_statistics.returnCount10;
                    local_return_code_statistics.returnCount4 += return_code_statistics.returnCount4;
                    local_return_code_statistics.returnCount5 += return_code_statistics.returnCount5;
                    local_return_code_statistics.returnCount13 += return_code_statistics.returnCount13;

                    DoormanTelemetry local_doorman_telemetry = local_telemetry.doormanTelemetry;
                    DoormanTelemetry doorman_telemetry = oldTelemetry.doormanTelemetry;
                    local_doorman_telemetry.queries += doorman_telemetry.queries;
                    local_doorman_telemetry.successes += doorman_telemetry.successes;
                    local_doorman_telemetry.timeouts += doorman_telemetry.timeouts;
                    local_doorman_telemetry.errors += doorman_telemetry.errors;
                    local_doorman_telemetry.cancellations += doorman_telemetry.cancellations;
                    local_doorman_telemetry.sentBytes += doorman_telemetry.sentBytes;
                    local_doorman_telemetry.receivedBytes += doorman_telemetry.receivedBytes;
                    local_doorman_telemetry.retries += doorman_telemetry.retries;
                    local_doorman_telemetry.latencyTotal += doorman_telemetry.latencyTotal;
                    local_doorman_telemetry.latencyMax += doorman_telemetry.latencyMax;
                    local_doorman_telemetry.connectFailures += doorman_telemetry.connectFailures;
                    local_doorman_telemetry.tlsFailures += doorman_telemetry.tlsFailures;
                    local_doorman_telemetry.dnsFailures += doorman_telemetry.dnsFailures;
                    local_doorman_telemetry.redirects += doorman_telemetry.redirects;
                    local_doorman_telemetry.cacheHits += doorman_telemetry.cacheHits;
                    local_doorman_telemetry.cacheMisses += doorman_telemetry.cacheMisses;

                    ScanVerdicts scanbox_verdict_info = local_telemetry.scanVerdicts;
                    ScanVerdicts verdict_info = oldTelemetry.scanVerdicts;

                    scanbox_verdict_info.cacheCleanCount += verdict_info.cacheCleanCount;
                    scanbox_verdict_info.cache101Count += verdict_info.cache101Count;
                    scanbox_verdict_info.cacheNoDetectionCount += verdict_info.cacheNoDetectionCount;
                    scanbox_verdict_info.cacheDetectionCount += verdict_info.cacheDetectionCount;
                    scanbox_verdict_info.orspCleanCount += verdict_info.orspCleanCount;
                    scanbox_verdict_info.orsp101Count += verdict_info.orsp101Count;
                    scanbox_verdict_info.orspDetectionCount += verdict_info.orspDetectionCount;
                    scanbox_verdict_info.scanboxDetectionCount += verdict_info.scanboxDetectionCount;
                    scanbox_verdict_info.scanboxCleanCount += verdict_info.scanboxCleanCount;
                    scanbox_verdict_info.scanboxTooLargeCount += verdict_info.scanboxTooLargeCount;
                    scanbox_verdict_info.scanboxIdleSizeExceededCount += verdict_info.scanboxIdleSizeExceededCount;

                    IdleScanDelayTimeHistogram ishistLocal = local_telemetry.idleScanDelayHistogram;
                    IdleScanDelayTimeHistogram ishist = oldTelemetry.idleScanDelayHistogram;
                    ishistLocal.bucket0 += ishist.bucket0;
                    ishistLocal.bucket1 += ishist.bucket1;
                    ishistLocal.bucket2 += ishist.bucket2;
                    ishistLocal.bucket3 += ishist.bucket3;
                    ishistLocal.bucket4 += ishist.bucket4;
                    ishistLocal.bucket5 += ishist.bucket5;
                    IdleScanWaitTimeHistogram iswthistLocal = local_telemetry.idleScanWaitHistogram;
                    IdleScanWaitTimeHistogram iswthist = oldTelemetry.idleScanWaitHistogram;
                    iswthistLocal.bucket0 += iswthist.bucket0;
                    iswthistLocal.bucket1 += iswthist.bucket1;
                    iswthistLocal.bucket2 += iswthist.bucket2;
                    iswthistLocal.bucket3 += iswthist.bucket3;
                    iswthistLocal.bucket4 += iswthist.bucket4;
                    iswthistLocal.bucket5 += iswthist.bucket5;
                    local_telemetry.save(this.context, "ultralight_telemetry.dat");
                }
            }
        }
    }

    /**
     * When disabling, the data is dropped and the file deleted, so re-enabling starts from
     * whatever loadOrCreate gives for a missing file. When enabling, the file is loaded before
     * enabled becomes true, and the lock keeps record calls from seeing a null telemetry.
     */
    private synchronized void setEnabled(boolean enable) {
        if (!enable) {
            this.telemetry = null;
            if (!this.context.deleteFile("ultralight_telemetry.dat")) {
            }
        } else {
            this.telemetry = UltralightTelemetry.loadOrCreate(this.context, "ultralight_telemetry.dat");
        }
        this.enabled = enable;
    }

    /**
     * Runs for each setting change the storage reports. Only ULSETT_a5 matters, and its value must
     * be a Boolean or the cast throws.
     */
    @Override
    public final void onSettingChanged(String name, Serializable value) {
        if ("ULSETT_a5".equals(name)) {
            setEnabled(((Boolean) value).booleanValue());
        }
    }
}
