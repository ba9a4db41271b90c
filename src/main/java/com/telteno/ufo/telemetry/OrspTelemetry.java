/*
 * Keeps five request counters and a round-trip histogram and writes them as one record: the five
 * longs first, then the histogram's twelve, 136 bytes in all.
 */
package com.telteno.ufo.telemetry;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Orsp telemetry data.
 */
class OrspTelemetry {
    long requests;
    long replies;
    long errors;
    long timeouts;
    long cancellations;
    RttHistogram rttHistogram;

    public OrspTelemetry() {
        // Created here so writeTo can hand the stream to the histogram without a null check.
        rttHistogram = new RttHistogram();
    }

    /**
     * Write out data to stream.
     * @param stream
     * @throws IOException
     */
    final void writeTo(DataOutputStream stream) throws IOException {
        stream.writeLong(requests);
        stream.writeLong(replies);
        stream.writeLong(errors);
        stream.writeLong(timeouts);
        stream.writeLong(cancellations);

        rttHistogram.writeTo(stream);
    }
}
