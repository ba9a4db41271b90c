/*
 * Sums per-query figures into one running report: the constructor starts an empty entry list and
 * feeds its own arguments through accumulate, and every later accumulate call adds its query,
 * success, timeout, error, byte, retry and latency figures to the fields and appends its entries.
 */
package com.telteno.ufo.telemetry;

import java.util.ArrayList;

/**
 * DoormanQuery reports.
 */
public class DoormanQueryReport {
    long sequence;
    long sentBytes;
    long receivedBytes;
    long queries;
    long successes;
    long timeouts;
    long retries;
    long errors;
    long latencyTotal;
    final ArrayList entries;

    public DoormanQueryReport(ArrayList inputEntries,
                              long inputQueries,
                              long inputSuccess,
                              long inputTimeouts,
                              long inputErrors,
                              long inputSentBytes,
                              long inputReceivedBytes,
                              long inputRetries,
                              long inputLatencyTotal) {
        // The list has to exist before accumulate runs, because accumulate appends to it.
        entries = new ArrayList();
        accumulate(inputEntries, inputQueries, inputSuccess, inputTimeouts, inputErrors, inputSentBytes, inputReceivedBytes, inputRetries, inputLatencyTotal);
    }

    public final void accumulate(ArrayList inputEntries,
                                 long inputQueries,
                                 long inputSuccess,
                                 long inputTimeouts,
                                 long inputErrors,
                                 long inputSentBytes,
                                 long inputReceivedBytes,
                                 long inputRetries,
                                 long inputLatencyTotal) {
        // A null entry list is skipped, so a caller with no entries may pass null and the counters
        // are still added.
        if (inputEntries != null)
            entries.addAll(inputEntries);

        // Each counter is a running sum: a report built with 2 queries and then given 3 more
        // through accumulate holds 5.
        queries += inputQueries;
        successes += inputSuccess;
        timeouts += inputTimeouts;
        errors += inputErrors;

        sequence = sequence;
        sentBytes += inputSentBytes;
        receivedBytes += inputReceivedBytes;
        retries += inputRetries;
        latencyTotal += inputLatencyTotal;
    }


}
