/*
 * Holds thirteen return-code counters and has no behaviour of its own; ScanboxTelemetry.writeTo
 * serialises them in an order unlike the declaration order.
 */
package com.telteno.ufo.telemetry;

/**
 * ScanBox return code statistics.
 */
public class ScanboxReturnCodeStatistics {
    long returnCount1;
    long returnCount2;
    long returnCount3;
    long returnCount4;
    long returnCount5;
    long returnCount6;
    long returnCount7;
    long returnCount8;
    long returnCount9;
    long returnCount10;
    long returnCount13;

    long returnCount4b;
    long returnCount5b;
}
