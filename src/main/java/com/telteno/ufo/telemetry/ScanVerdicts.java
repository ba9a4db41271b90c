/*
 * Keeps one counter for each FileScanReport.Verdict value other than UNKNOWN, declared in the
 * enum's order, and writes all eleven as eight-byte longs, 88 bytes in all.
 */
package com.telteno.ufo.telemetry;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Scan verdict counters.
 */
class ScanVerdicts {
    long cacheCleanCount;
    long cache101Count;
    long cacheNoDetectionCount;
    long cacheDetectionCount;
    long orspCleanCount;
    long orsp101Count;
    long orspDetectionCount;
    long scanboxDetectionCount;
    long scanboxCleanCount;
    long scanboxTooLargeCount;
    long scanboxIdleSizeExceededCount;

    /**
     * Write out verdict counters.
     * @param stream
     * @throws IOException
     */
    final void writeTo(DataOutputStream stream) throws IOException {
        // Written in declaration order, grouped as cache, orsp and scanbox verdicts; a reader must
        // take the longs in this same order.
        stream.writeLong(cacheCleanCount);
        stream.writeLong(cache101Count);
        stream.writeLong(cacheNoDetectionCount);
        stream.writeLong(cacheDetectionCount);

        stream.writeLong(orspCleanCount);
        stream.writeLong(orsp101Count);
        stream.writeLong(orspDetectionCount);

        stream.writeLong(scanboxDetectionCount);
        stream.writeLong(scanboxCleanCount);
        stream.writeLong(scanboxTooLargeCount);
        stream.writeLong(scanboxIdleSizeExceededCount);
    }
}
