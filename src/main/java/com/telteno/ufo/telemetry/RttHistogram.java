/*
 * Counts round-trip values into twelve buckets whose upper bounds double from 20 to 20480, plus a
 * last open bucket for anything at or above 20480. record fills the buckets from a list of values,
 * merge adds another histogram into this one, writeTo and readFrom move all twelve counts as a
 * fixed 96-byte record in one shared order, and toJson labels each count by its bucket's lower
 * bound.
 */
package com.telteno.ufo.telemetry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Round trip time histogram.
 */
class RttHistogram {
    private long bucketBelow20;
    private long bucketBelow40;
    private long bucketBelow80;
    private long bucketBelow160;
    private long bucketBelow320;
    private long bucketBelow640;
    private long bucketBelow1280;
    private long bucketBelow2560;
    private long bucketBelow5120;
    private long bucketBelow10240;
    private long bucketBelow20480;
    private long bucketAtLeast20480;

    /**
     * Writes the buckets from lowest to highest, the same order readFrom reads them, so a
     * histogram written here and read back restores every count.
     */
    final void writeTo(DataOutputStream inputStream) throws IOException {
        inputStream.writeLong(bucketBelow20);
        inputStream.writeLong(bucketBelow40);
        inputStream.writeLong(bucketBelow80);
        inputStream.writeLong(bucketBelow160);
        inputStream.writeLong(bucketBelow320);
        inputStream.writeLong(bucketBelow640);
        inputStream.writeLong(bucketBelow1280);
        inputStream.writeLong(bucketBelow2560);
        inputStream.writeLong(bucketBelow5120);
        inputStream.writeLong(bucketBelow10240);
        inputStream.writeLong(bucketBelow20480);
        inputStream.writeLong(bucketAtLeast20480);
    }

    /**
     * Overwrites rather than adds to the current counts, so anything recorded before this call is
     * lost.
     */
    final void readFrom(DataInputStream inputStream) throws IOException {
        bucketBelow20 = inputStream.readLong();
        bucketBelow40 = inputStream.readLong();
        bucketBelow80 = inputStream.readLong();
        bucketBelow160 = inputStream.readLong();
        bucketBelow320 = inputStream.readLong();
        bucketBelow640 = inputStream.readLong();
        bucketBelow1280 = inputStream.readLong();
        bucketBelow2560 = inputStream.readLong();
        bucketBelow5120 = inputStream.readLong();
        bucketBelow10240 = inputStream.readLong();
        bucketBelow20480 = inputStream.readLong();
        bucketAtLeast20480 = inputStream.readLong();
    }

    /**
     * Each element is unboxed as a Long, the type ServiceQueryReport stores in successValues; an
     * element of another type fails with ClassCastException and a null element with
     * NullPointerException.
     */
    final void record(ArrayList inputSuccesses) {
        for (long value : (ArrayList<Long>) inputSuccesses) {
            // The first bound the value falls below wins, so each value lands in exactly one
            // bucket: 100 fails the 20, 40 and 80 tests and counts in bucketBelow160, while
            // negative values land in bucketBelow20.
            if (value < 20) {
                bucketBelow20++;
            } else if (value < 40) {
                bucketBelow40++;
            } else if (value < 80) {
                bucketBelow80++;
            } else if (value < 160) {
                bucketBelow160++;
            } else if (value < 320) {
                bucketBelow320++;
            } else if (value < 640) {
                bucketBelow640++;
            } else if (value < 1280) {
                bucketBelow1280++;
            } else if (value < 2560) {
                bucketBelow2560++;
            } else if (value < 5120) {
                bucketBelow5120++;
            } else if (value < 10240) {
                bucketBelow10240++;
            } else if (value < 20480) {
                bucketBelow20480++;
            } else {
                bucketAtLeast20480++;
            }
        }
    }

    /**
     * Merge histogram with passed one.
     * @param inputRttHistogram
     */
    final void merge(RttHistogram inputRttHistogram) {
        // Bucket-by-bucket addition, so merging a histogram with 3 values below 20 into one
        // holding 2 leaves 5 there; the argument itself is not changed.
        bucketBelow20 += inputRttHistogram.bucketBelow20;
        bucketBelow40 += inputRttHistogram.bucketBelow40;
        bucketBelow80 += inputRttHistogram.bucketBelow80;
        bucketBelow160 += inputRttHistogram.bucketBelow160;
        bucketBelow320 += inputRttHistogram.bucketBelow320;
        bucketBelow640 += inputRttHistogram.bucketBelow640;
        bucketBelow1280 += inputRttHistogram.bucketBelow1280;
        bucketBelow2560 += inputRttHistogram.bucketBelow2560;
        bucketBelow5120 += inputRttHistogram.bucketBelow5120;
        bucketBelow10240 += inputRttHistogram.bucketBelow10240;
        bucketBelow20480 += inputRttHistogram.bucketBelow20480;
        bucketAtLeast20480 += inputRttHistogram.bucketAtLeast20480;
    }

    final JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        // Each key is its bucket's inclusive lower bound, so key "80" counts values from 80 up to
        // 159 and key "20480" counts everything from 20480 upward.
        result.put("0", bucketBelow20);
        result.put("20", bucketBelow40);
        result.put("40", bucketBelow80);
        result.put("80", bucketBelow160);
        result.put("160", bucketBelow320);
        result.put("320", bucketBelow640);
        result.put("640", bucketBelow1280);
        result.put("1280", bucketBelow2560);
        result.put("2560", bucketBelow5120);
        result.put("5120", bucketBelow10240);
        result.put("10240", bucketBelow20480);
        result.put("20480", bucketAtLeast20480);
        return result;
    }

}
