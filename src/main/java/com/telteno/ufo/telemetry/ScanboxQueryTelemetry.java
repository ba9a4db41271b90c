/*
 * Groups scanbox query counters with their own error statistics, created in the constructor so
 * ScanboxTelemetry.writeTo can serialise them without a null check.
 */
package com.telteno.ufo.telemetry;

/**
 * Scanbox query statistics.
 */
public class ScanboxQueryTelemetry {
    long queryCount;
    long successCount;
    long errorCount;
    long timeoutCount;
    long cancelCount;
    long totalLatency;
    ScanBoxQueryErrorStatistics errorStatistics;

    public ScanboxQueryTelemetry() {
        errorStatistics = new ScanBoxQueryErrorStatistics();
    }
}
