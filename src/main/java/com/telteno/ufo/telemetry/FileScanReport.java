/*
 * Collects the outcome of one file scan: the scan type is fixed when the report is created,
 * verdict and detection start as UNKNOWN, and the doorman, service and scanbox reports stay null
 * until code holding those query results assigns them.
 */
package com.telteno.ufo.telemetry;

/**
 * FileScan reports.
 */
public class FileScanReport {

    public DoormanQueryReport doormanReport;
    public ServiceQueryReport serviceReport;
    public ScanboxQueryReport scanboxReport;
    public Verdict verdict;
    public Detection detection;
    final ScanType scanType;

    public enum ScanType {
        ON_INSTALL, IDLE, API_CALL, MEMCARD_INSERTED, BOOT_SCAN
    }

    public enum Verdict {
        UNKNOWN,
        CACHE_CLEAN, CACHE_101, CACHE_NODETECTION, CACHE_DETECTION,
        ORSP_CLEAN, ORSP_101, ORSP_DETECTION,
        SCANBOX_DETECTION, SCANBOX_CLEAN, SCANBOX_TOO_LARGE, SCANBOX_IDLE_SIZE_EXCEEDED
    }

    public enum Detection {
        UNKNOWN, CLEAN, MALWARE, PUA
    }

    public FileScanReport(ScanType inputScanType) {
        scanType = inputScanType;
        verdict = Verdict.UNKNOWN;
        detection = Detection.UNKNOWN;
    }
}
