/*
 * Extends the service query report with scanbox detail: every query passed to the constructor or
 * addScanboxQuery is counted by ServiceQueryReport.accumulate, and its IcapQuery result, return
 * codes and a success flag are kept alongside, where ScanBoxQueryErrorStatistics.recordReport
 * later reads the result and return-code lists.
 */
package com.telteno.ufo.telemetry;

import com.telteno.ufo.lynx.IcapQuery;

import java.util.ArrayList;

public class ScanboxQueryReport extends ServiceQueryReport {
    /**
     * Holds one IcapQuery result per query in the order added, while returnCodes is a flat list of
     * every code from all queries, so the two lists can differ in length.
     */
    final ArrayList queryResults;
    final ArrayList returnCodes;
    long successCount;

    /**
     * ScanboxQueryReport stores information gathered from a single ScanboxQuery.
     *
     * @param inputQueryResult
     * @param inputBytesSent
     * @param inputBytesReceived
     * @param inputLatency
     * @param inputServiceQueryResult
     * @param inputReturnCodes
     * @param inputScanSizePositive
     */
    public ScanboxQueryReport(QueryResult inputQueryResult,
                              long inputBytesSent,
                              long inputBytesReceived,
                              long inputLatency,
                              IcapQuery.QueryResult inputServiceQueryResult,
                              ArrayList inputReturnCodes,
                              boolean inputScanSizePositive) {
        // The superclass constructor already runs accumulate for this first query, so calling it
        // again here would count the query twice.
        super(inputQueryResult, inputBytesSent, inputBytesReceived, inputLatency);
        queryResults = new ArrayList();
        queryResults.add(inputServiceQueryResult);
        returnCodes = new ArrayList();
        // ArrayList.addAll throws NullPointerException on a null argument, so callers pass an
        // empty list when a query returned no codes.
        returnCodes.addAll(inputReturnCodes);
        successCount = 0;
        // Only a successful query with a positive scan size counts: after SUCCESS with a positive
        // size, SUCCESS without one and a TIMEOUT, successCount is 1 while queryCount is 3.
        if (inputScanSizePositive && inputQueryResult == QueryResult.SUCCESS) {
            successCount = 1;
        }
    }

    /**
     * Add a ScanboxQuery instance.
     *
     * @param inputQueryResult
     * @param inputBytesSent
     * @param inputBytesReceived
     * @param inputLatency
     * @param inputServiceQueryResult
     * @param inputReturnCodes
     * @param inputScanSizePositive
     */
    public final void addScanboxQuery(QueryResult inputQueryResult,
                                long inputBytesSent,
                                long inputBytesReceived,
                                long inputLatency,
                                IcapQuery.QueryResult inputServiceQueryResult,
                                ArrayList inputReturnCodes,
                                boolean inputScanSizePositive) {
        super.accumulate(inputQueryResult, inputBytesSent, inputBytesReceived, inputLatency);
        queryResults.add(inputServiceQueryResult);
        returnCodes.addAll(inputReturnCodes);
        if (inputScanSizePositive && inputQueryResult == QueryResult.SUCCESS) {
            successCount++;
        }
    }

}
