/*
 * Keeps one device's Ultralight telemetry counters in memory and persists them to an app-private
 * file in a fixed binary layout, using Java data streams. The constructor builds the top-level
 * record with empty second-level objects. save writes a version int, the ID, the creation time,
 * seven counters and then each second-level object. The private load reads the same layout back by
 * assigning the second-level fields directly. loadOrCreate is the public entry point: it returns
 * the loaded record, or a new one with a random ID when loading yields null.
 */
package com.telteno.ufo.telemetry;

import android.content.Context;

import com.telteno.ufo.util.CloseableUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

/*
 * Telemetry data for Ultralight; serializes the telemetry objects to/from a private file.
 */
public class UltralightTelemetry
{
    /*
     * 1st level objects of data model
     */
    // uniquely identifies this telemetry data
    final UUID telemetryId;

    // timestamp when this telemetry data was created
    Date createdAt;

    Date lastSeen;

    long launchCount;
    long sessionTime;

    /**
     * uptime is declared here but written and read as the seventh counter, after bytesReceived;
     * the stream order in save and load matters, not the declaration order.
     */
    long uptime;

    long lastScanTime;
    long lastUpdateTime;

    long bytesSent;
    long bytesReceived;

    /* 2nd level objects of data model */
    OrspTelemetry orspTelemetry;
    /**
     * Each second-level object is created empty by the constructor, and load fills it in place
     * instead of replacing it.
     */
    ScanboxTelemetry scanboxTelemetry;
    DoormanTelemetry doormanTelemetry;
    ScanVerdicts scanVerdicts;
    IdleScanDelayTimeHistogram idleScanDelayHistogram;
    IdleScanWaitTimeHistogram idleScanWaitHistogram;

    /**
     * The date is cloned so that later changes to the caller's Date object cannot alter createdAt.
     */
    public UltralightTelemetry(UUID telemetryId, Date date)
    {
        this.telemetryId = telemetryId;
        // Only createdAt is set here; every counter starts at 0 until load assigns values read
        // from the file.
        createdAt = (Date) date.clone();
        this.orspTelemetry = new OrspTelemetry();
        this.scanboxTelemetry = new ScanboxTelemetry();
        this.doormanTelemetry = new DoormanTelemetry();
        this.scanVerdicts = new ScanVerdicts();
        this.idleScanDelayHistogram = new IdleScanDelayTimeHistogram();
        this.idleScanWaitHistogram = new IdleScanWaitTimeHistogram();
    }

    /*
     * Saves this telemetry to given file; disk IO errors are printed and otherwise ignored.
     */
    private static final int TELEMETRY_LEVEL_3 = 3;
    /**
     * Layout: int version, UTF string ID, then eight longs (createdAt and seven counters), then
     * the second-level objects. Because UUID.toString yields 36 ASCII chars, writeUTF emits 38
     * bytes, so the fixed header is 4 + 38 + 64 = 106 bytes.
     */
    public final void save(Context context, String fileName)
    {
        FileOutputStream fileOut = null;
        BufferedOutputStream bufferOut = null;
        DataOutputStream dataOut = null;

        try {
            // MODE_PRIVATE replaces any existing file of that name, so each save starts the file
            // from scratch.
            fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            bufferOut = new BufferedOutputStream(fileOut);
            dataOut = new DataOutputStream(bufferOut);

            /* write version */
            dataOut.writeInt(TELEMETRY_LEVEL_3);

            /* write unique telemetryId */
            String uuidString = telemetryId.toString();
            // The ID goes out as text rather than two longs, and load parses it back with
            // UUID.fromString.
            dataOut.writeUTF(uuidString);

            /* write timestamps */
            dataOut.writeLong(createdAt.getTime());

            /* write level 1 objects of the graph */
            dataOut.writeLong(launchCount);
            dataOut.writeLong(sessionTime);
            dataOut.writeLong(lastScanTime);
            dataOut.writeLong(lastUpdateTime);
            dataOut.writeLong(bytesSent);
            dataOut.writeLong(bytesReceived);
            dataOut.writeLong(uptime);

            /* write 2nd level objects */
            orspTelemetry.writeTo(dataOut);
            // The write order of these objects must match the read order in load, or every later
            // field is read from the wrong offset.
            scanboxTelemetry.writeTo(dataOut);
            doormanTelemetry.writeTo(dataOut);
            scanVerdicts.writeTo(dataOut);
            idleScanDelayHistogram.writeTo(dataOut);
            idleScanWaitHistogram.writeTo(dataOut);
        }
        catch(IOException ex) {
            // After a failure partway through, the file may hold only a prefix of the record; load
            // then hits end of stream and returns null.
            ex.printStackTrace();
            // Disk IO error
        }
        finally {
            // The outermost stream is closed first so buffered bytes pass down through bufferOut
            // into fileOut before the file itself is closed.
            CloseableUtil.close(dataOut);
            CloseableUtil.close(bufferOut);
            CloseableUtil.close(fileOut);
        }
    }

    /*
     * Loads telemetry from given file; returns null for error, else the UltralightTelemetry object.
     * Only UltralightTelemetry file format version 3 is supported.
     */
    private static UltralightTelemetry load(Context context, String fileName)
    {
        // Stays null unless the version matches and every field is read without an IOException.
        UltralightTelemetry returnValue = null;
        FileInputStream fileIn = null;
        BufferedInputStream bufferIn = null;
        DataInputStream dataIn = null;
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so a first run
            // simply returns null.
            fileIn = context.openFileInput(fileName);
            bufferIn = new BufferedInputStream(fileIn);
            dataIn = new DataInputStream(bufferIn);

            /* read and verify version of file format */
            int version = dataIn.readInt();
            // Only level 3 is accepted; any other leading int leaves returnValue null, and
            // loadOrCreate then starts a new record.
            switch (version) {
                case TELEMETRY_LEVEL_3:
                    String uuidString = dataIn.readUTF();
                    UUID telemetryId = UUID.fromString(uuidString);

                    Date createdAt = new Date(dataIn.readLong());
                    // The constructor clones createdAt and creates empty second-level objects,
                    // whose fields are then overwritten below.
                    UltralightTelemetry telemetry = new UltralightTelemetry(telemetryId, createdAt);
                    // read 1st level objects of the graph
                    telemetry.launchCount = dataIn.readLong();
                    telemetry.sessionTime = dataIn.readLong();
                    telemetry.lastScanTime = dataIn.readLong();
                    telemetry.lastUpdateTime = dataIn.readLong();
                    telemetry.bytesSent = dataIn.readLong();
                    telemetry.bytesReceived = dataIn.readLong();
                    telemetry.uptime = dataIn.readLong();

                    // read 2nd level objects of the graph, in the order they were written
                    OrspTelemetry orsp = telemetry.orspTelemetry;
                    orsp.requests = dataIn.readLong();
                    orsp.replies = dataIn.readLong();
                    orsp.errors = dataIn.readLong();
                    orsp.timeouts = dataIn.readLong();
                    orsp.cancellations = dataIn.readLong();
                    // The RTT histogram reads its own encoding from the current stream position,
                    // so it must come after the five ORSP longs.
                    orsp.rttHistogram.readFrom(dataIn);

                    ScanboxTelemetry scanbox = telemetry.scanboxTelemetry;
                    ScanboxQueryTelemetry query = scanbox.queryTelemetry;
                    query.queryCount = dataIn.readLong();
                    query.successCount = dataIn.readLong();
                    query.errorCount = dataIn.readLong();
                    query.timeoutCount = dataIn.readLong();
                    query.cancelCount = dataIn.readLong();
                    query.totalLatency = dataIn.readLong();
                    query.errorStatistics.readFrom(dataIn);
                    scanbox.rttHistogram.readFrom(dataIn);
                    scanbox.errorStatistics.readFrom(dataIn);
                    // Thirteen return-code counters are read in exactly this sequence;
                    // returnCount4 and returnCount5 come after returnCount10 in the stream, so
                    // reordering these lines would shift every value.
                    ScanboxReturnCodeStatistics returnCodes = scanbox.returnCodeStatistics;
                    returnCodes.returnCount1 = dataIn.readLong();
                    returnCodes.returnCount2 = dataIn.readLong();
                    returnCodes.returnCount3 = dataIn.readLong();
                    returnCodes.returnCount4b = dataIn.readLong();
                    returnCodes.returnCount5b = dataIn.readLong();
                    returnCodes.returnCount6 = dataIn.readLong();
                    returnCodes.returnCount7 = dataIn.readLong();
                    returnCodes.returnCount8 = dataIn.readLong();
                    returnCodes.returnCount9 = dataIn.readLong();
                    returnCodes.returnCount10 = dataIn.readLong();
                    returnCodes.returnCount4 = dataIn.readLong();
                    returnCodes.returnCount5 = dataIn.readLong();
                    returnCodes.returnCount13 = dataIn.readLong();

                    // The doorman block is sixteen consecutive longs, 128 bytes in total.
                    DoormanTelemetry doorman = telemetry.doormanTelemetry;
                    doorman.queries = dataIn.readLong();
                    doorman.successes = dataIn.readLong();
                    doorman.timeouts = dataIn.readLong();
                    doorman.errors = dataIn.readLong();
                    doorman.cancellations = dataIn.readLong();
                    doorman.sentBytes = dataIn.readLong();
                    doorman.receivedBytes = dataIn.readLong();
                    doorman.retries = dataIn.readLong();
                    doorman.latencyTotal = dataIn.readLong();
                    doorman.latencyMax = dataIn.readLong();
                    doorman.connectFailures = dataIn.readLong();
                    doorman.tlsFailures = dataIn.readLong();
                    doorman.dnsFailures = dataIn.readLong();
                    doorman.redirects = dataIn.readLong();
                    doorman.cacheHits = dataIn.readLong();
                    doorman.cacheMisses = dataIn.readLong();

                    ScanVerdicts verdicts = telemetry.scanVerdicts;
                    verdicts.cacheCleanCount = dataIn.readLong();
                    verdicts.cache101Count = dataIn.readLong();
                    verdicts.cacheNoDetectionCount = dataIn.readLong();
                    verdicts.cacheDetectionCount = dataIn.readLong();
                    verdicts.orspCleanCount = dataIn.readLong();
                    verdicts.orsp101Count = dataIn.readLong();
                    verdicts.orspDetectionCount = dataIn.readLong();
                    verdicts.scanboxDetectionCount = dataIn.readLong();
                    verdicts.scanboxCleanCount = dataIn.readLong();
                    verdicts.scanboxTooLargeCount = dataIn.readLong();
                    verdicts.scanboxIdleSizeExceededCount = dataIn.readLong();

                    // Each idle-scan histogram is six longs (buckets 0 to 5), 48 bytes in total.
                    IdleScanDelayTimeHistogram delayHistogram = telemetry.idleScanDelayHistogram;
                    delayHistogram.bucket0 = dataIn.readLong();
                    delayHistogram.bucket1 = dataIn.readLong();
                    delayHistogram.bucket2 = dataIn.readLong();
                    delayHistogram.bucket3 = dataIn.readLong();
                    delayHistogram.bucket4 = dataIn.readLong();
                    delayHistogram.bucket5 = dataIn.readLong();

                    IdleScanWaitTimeHistogram waitHistogram = telemetry.idleScanWaitHistogram;
                    waitHistogram.bucket0 = dataIn.readLong();
                    waitHistogram.bucket1 = dataIn.readLong();
                    waitHistogram.bucket2 = dataIn.readLong();
                    waitHistogram.bucket3 = dataIn.readLong();
                    waitHistogram.bucket4 = dataIn.readLong();
                    waitHistogram.bucket5 = dataIn.readLong();

                    // The record is returned only after the last bucket is read, so a truncated
                    // file never yields a half-filled object.
                    returnValue = telemetry;
                    break;
                default:
                    /* unknown UltralightTelemetry level of saved file */
                    returnValue = null;
            }
        }
        catch(IOException ex) {
            // Disk IO error
        }
        finally {
            // Closing dataIn first also closes the buffered and file streams beneath it.
            CloseableUtil.close(dataIn);
            CloseableUtil.close(bufferIn);
            CloseableUtil.close(fileIn);
        }

        // A readLong past end of file throws EOFException, an IOException, which ends up here as
        // null.
        return returnValue;
    }

    /*
     * Loads telemetry from file; if the load fails, creates a totally new UltralightTelemetry object.
     */
    public static UltralightTelemetry loadOrCreate(Context context, String fileName)
    {
        // Returns null for a missing file, an unknown version or a read error, so all three cases
        // fall through to a fresh record.
        UltralightTelemetry returnValue = load(context, fileName);

        // When all else fails, create UltralightTelemetry by allocating a random ID and record the current timestamp as "created"
        // This can happen if the file is not found, its version is unknown or its contents are broken
        if(returnValue == null) {
            // The new record gets a random ID, so after a failed load it is counted as a different
            // telemetry identity.
            returnValue = new UltralightTelemetry(UUID.randomUUID(), new Date());
        }

        return returnValue;
    }

}
