/*
 * Gathers scanbox query counters, a round-trip histogram, an error-statistics block and
 * return-code counters, and writes them as one record of 49 longs, 392 bytes. The constructor
 * builds each part, so writeTo can reach all of them without null checks.
 */
package com.telteno.ufo.telemetry;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Scanbox telemetry data.
 */
class ScanboxTelemetry {
    ScanboxQueryTelemetry queryTelemetry;
    RttHistogram rttHistogram;
    ScanBoxQueryErrorStatistics errorStatistics;
    ScanboxReturnCodeStatistics returnCodeStatistics;

    public ScanboxTelemetry() {
        queryTelemetry= new ScanboxQueryTelemetry();
        rttHistogram = new RttHistogram();
        errorStatistics = new ScanBoxQueryErrorStatistics();
        returnCodeStatistics = new ScanboxReturnCodeStatistics();
    }


    /**
     * Write out telemetry data to stream.
     * @param stream
     * @throws IOException
     */
    final void writeTo(DataOutputStream stream) throws IOException {
        // Layout: six query counters, then the query telemetry's nine error counters, the twelve
        // histogram buckets and this object's own nine error counters, so the error-statistics
        // layout appears twice in a row around the histogram.
        stream.writeLong(queryTelemetry.queryCount);
        stream.writeLong(queryTelemetry.successCount);
        stream.writeLong(queryTelemetry.errorCount);
        stream.writeLong(queryTelemetry.timeoutCount);
        stream.writeLong(queryTelemetry.cancelCount);
        stream.writeLong(queryTelemetry.totalLatency);
        queryTelemetry.errorStatistics.writeTo(stream);

        rttHistogram.writeTo(stream);
        errorStatistics.writeTo(stream);

        // Return codes go out as 1, 2, 3, 4b, 5b, 6 to 10, 4, 5 and 13, not in declaration order;
        // a reader must follow this sequence.
        stream.writeLong(returnCodeStatistics.returnCount1);
        stream.writeLong(returnCodeStatistics.returnCount2);
        stream.writeLong(returnCodeStatistics.returnCount3);
        stream.writeLong(returnCodeStatistics.returnCount4b);
        stream.writeLong(returnCodeStatistics.returnCount5b);

        stream.writeLong(returnCodeStatistics.returnCount6);
        stream.writeLong(returnCodeStatistics.returnCount7);
        stream.writeLong(returnCodeStatistics.returnCount8);
        stream.writeLong(returnCodeStatistics.returnCount9);
        stream.writeLong(returnCodeStatistics.returnCount10);
        stream.writeLong(returnCodeStatistics.returnCount4);

        stream.writeLong(returnCodeStatistics.returnCount5);
        stream.writeLong(returnCodeStatistics.returnCount13);
    }
}
