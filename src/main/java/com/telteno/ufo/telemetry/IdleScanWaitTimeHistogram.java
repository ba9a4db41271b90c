/*
 * Holds six long counters and writes them in bucket order as six eight-byte longs, 48 bytes,
 * through DataOutputStream; the parameter named inputStream is the stream being written to.
 */
package com.telteno.ufo.telemetry;

import java.io.DataOutputStream;
import java.io.IOException;

/** Class for recording Idle Scan counts within time intervals **/
public class IdleScanWaitTimeHistogram {

    long bucket0;
    long bucket1;
    long bucket2;
    long bucket3;
    long bucket4;
    long bucket5;

    public final void writeTo(DataOutputStream inputStream) throws IOException {
        inputStream.writeLong(bucket0);
        inputStream.writeLong(bucket1);
        inputStream.writeLong(bucket2);
        inputStream.writeLong(bucket3);
        inputStream.writeLong(bucket4);
        inputStream.writeLong(bucket5);
    }

}
