/*
 * Holds sixteen long counters and writes each of them once as an eight-byte long through
 * DataOutputStream, 128 bytes in all.
 */
package com.telteno.ufo.telemetry;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Doorman telemetry data.
 */
public class DoormanTelemetry {
    long queries;
    long successes;
    long cacheHits;
    long cacheMisses;
    long dnsFailures;
    long redirects;
    long connectFailures;
    long tlsFailures;
    long cancellations;
    long timeouts;
    long retries;
    long errors;
    long sentBytes;
    long receivedBytes;
    long latencyTotal;
    long latencyMax;

    /**
     * Write out telemetry data to the passed stream.
     * @param stream
     * @throws IOException
     */
    final void writeTo(DataOutputStream stream) throws IOException {
        // The write order, not the declaration order, is the record layout: timeouts, errors and
        // cancellations follow successes, and the connect, TLS, DNS, redirect and cache counters
        // come last, so any reader must take the longs in this sequence.
        stream.writeLong(queries);
        stream.writeLong(successes);
        stream.writeLong(timeouts);
        stream.writeLong(errors);
        stream.writeLong(cancellations);

        stream.writeLong(sentBytes);
        stream.writeLong(receivedBytes);
        stream.writeLong(retries);
        stream.writeLong(latencyTotal);
        stream.writeLong(latencyMax);
        stream.writeLong(connectFailures);
        stream.writeLong(tlsFailures);
        stream.writeLong(dnsFailures);
        stream.writeLong(redirects);
        stream.writeLong(cacheHits);
        stream.writeLong(cacheMisses);
    }
}
