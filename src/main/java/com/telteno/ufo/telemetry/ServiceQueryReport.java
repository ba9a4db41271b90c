package com.telteno.ufo.telemetry;

import java.util.ArrayList;

/**
 * FileScan related service report for queries.
 */
public class ServiceQueryReport {
    /**
     * Either success, error or timeout.
     */
    public enum QueryResult {
        SUCCESS, ERROR, TIMEOUT
    }
    /**
     * There is no separate success counter. Successes equal successValues.size().
     */
    long queryCount;
    long errorCount;
    long timeoutCount;
    long bytesSent;
    long bytesReceived;
    final ArrayList successValues;

    /**
     * Constructor.
     *
     * @param inputSuccessLatency
     * @param inputBytesSent
     * @param inputBytesReceived
     * @param inputResult
     */
    public ServiceQueryReport(QueryResult inputResult,
                              long inputBytesSent,
                              long inputBytesReceived,
                              long inputSuccessLatency) {
        // Created before accumulate runs, so the first query's latency has a list to land in.
        successValues = new ArrayList();
        accumulate(inputResult, inputBytesSent, inputBytesReceived, inputSuccessLatency);
    }

    /**
     * Add report for query.
     *
     * @param inputResult
     * @param inputBytesSent
     * @param inputBytesReceived
     * @param inputSuccessLatency
     */
    public final void accumulate(QueryResult inputResult,
                                 long inputBytesSent,
                                 long inputBytesReceived,
                                 long inputSuccessLatency) {
        // Bytes and queryCount grow for every result, including errors and timeouts.
        bytesSent += inputBytesSent;
        bytesReceived += inputBytesReceived;
        queryCount++;
        // A null inputResult throws NullPointerException here, after bytes and queryCount are
        // already updated. The latency is kept only for SUCCESS and is dropped otherwise.
        switch (inputResult) {
            case ERROR:
                errorCount++;
                break;
            case SUCCESS:
                successValues.add(inputSuccessLatency);
                break;
            case TIMEOUT:
                timeoutCount++;
                break;
        }
    }
}
