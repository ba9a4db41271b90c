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

    long uptime;

    long lastScanTime;
    long lastUpdateTime;

    long bytesSent;
    long bytesReceived;

    /* 2nd level objects of data model */
    OrspTelemetry orspTelemetry;
    ScanboxTelemetry scanboxTelemetry;
    DoormanTelemetry doormanTelemetry;
    ScanVerdicts scanVerdicts;
    IdleScanDelayTimeHistogram idleScanDelayHistogram;
    IdleScanWaitTimeHistogram idleScanWaitHistogram;

    public UltralightTelemetry(UUID telemetryId, Date date)
    {
        this.telemetryId = telemetryId;
        // Cloned so that later changes to the caller's Date do not alter createdAt. A null date
        // throws NullPointerException here.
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
     * File layout, in order: int version 3, UUID as UTF string, createdAt in epoch ms, seven
     * longs, then the six second-level objects. load() reads the same sequence, so any change here
     * must be mirrored there. lastSeen is not written, so it is null after a load.
     */
    public final void save(Context context, String fileName)
    {
        FileOutputStream fileOut = null;
        BufferedOutputStream bufferOut = null;
        DataOutputStream dataOut = null;

        try {
            // MODE_PRIVATE replaces any existing file of this name in the app's private files
            // directory.
            fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            bufferOut = new BufferedOutputStream(fileOut);
            dataOut = new DataOutputStream(bufferOut);

            /* write version */
            dataOut.writeInt(TELEMETRY_LEVEL_3);

            /* write unique telemetryId */
            String uuidString = telemetryId.toString();
            // writeUTF stores a 2-byte length and then the characters. A standard 36-character
            // UUID string takes 38 bytes.
            dataOut.writeUTF(uuidString);

            /* write timestamps */
            dataOut.writeLong(createdAt.getTime());

            /* write level 1 objects of the graph */
            dataOut.writeLong(launchCount);
            // These seven longs must keep this exact order, with uptime last, to match load().
            dataOut.writeLong(sessionTime);
            dataOut.writeLong(lastScanTime);
            dataOut.writeLong(lastUpdateTime);
            dataOut.writeLong(bytesSent);
            dataOut.writeLong(bytesReceived);
            dataOut.writeLong(uptime);

            /* write 2nd level objects */
            orspTelemetry.writeTo(dataOut);
            scanboxTelemetry.writeTo(dataOut);
            doormanTelemetry.writeTo(dataOut);
            scanVerdicts.writeTo(dataOut);
            idleScanDelayHistogram.writeTo(dataOut);
            idleScanWaitHistogram.writeTo(dataOut);
        }
        catch(IOException ex) {
            // A failure mid-write leaves a truncated file. The next load() then fails with an
            // EOFException and returns null, so loadOrCreate() starts over with a new ID and
            // zeroed counters.
            ex.printStackTrace();
            // Disk IO error
        }
        finally {
            // dataOut is closed first so its buffered bytes reach the file before the underlying
            // streams are closed.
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
        // Returns null when the file is missing or unreadable, or its version is not 3. The caller
        // decides whether to start afresh.
        UltralightTelemetry returnValue = null;
        FileInputStream fileIn = null;
        BufferedInputStream bufferIn = null;
        DataInputStream dataIn = null;
        try {
            fileIn = context.openFileInput(fileName);
            bufferIn = new BufferedInputStream(fileIn);
            dataIn = new DataInputStream(bufferIn);

            /* read and verify version of file format */
            int version = dataIn.readInt();
            switch (version) {
                case TELEMETRY_LEVEL_3:
                    String uuidString = dataIn.readUTF();
                    UUID telemetryId = UUID.fromString(uuidString);

                    // createdAt was written as milliseconds since the epoch.
                    Date createdAt = new Date(dataIn.readLong());
                    // The constructor creates fresh second-level objects; the reads below
                    // overwrite their fields in place.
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
                    // These direct field reads must stay in step with what each second-level
                    // writeTo() emits. A field added or reordered there shifts every later value
                    // read here.
                    orsp.counter1 = dataIn.readLong();
                    orsp.counter2 = dataIn.readLong();
                    orsp.counter3 = dataIn.readLong();
                    orsp.counter4 = dataIn.readLong();
                    orsp.counter5 = dataIn.readLong();
                    orsp.statistics.readFrom(dataIn);

                    ScanboxTelemetry scanbox = telemetry.scanboxTelemetry;
                    ScanboxQueryTelemetry query = scanbox.queryTelemetry;
                    query.counter1 = dataIn.readLong();
                    query.counter2 = dataIn.readLong();
                    query.counter3 = dataIn.readLong();
                    query.counter4 = dataIn.readLong();
                    query.counter5 = dataIn.readLong();
                    query.counter6 = dataIn.readLong();
                    query.statistics.readFrom(dataIn);
                    scanbox.statistics1.readFrom(dataIn);
                    scanbox.statistics2.readFrom(dataIn);
                    ScanboxReturnCodeStatistics returnCodes = scanbox.returnCodeStatistics;
                    returnCodes.counter1 = dataIn.readLong();
                    returnCodes.counter2 = dataIn.readLong();
                    returnCodes.counter3 = dataIn.readLong();
                    returnCodes.counter4 = dataIn.readLong();
                    returnCodes.counter5 = dataIn.readLong();
                    returnCodes.counter6 = dataIn.readLong();
                    returnCodes.counter7 = dataIn.readLong();
                    returnCodes.counter8 = dataIn.readLong();
                    returnCodes.counter9 = dataIn.readLong();
                    returnCodes.counter10 = dataIn.readLong();
                    returnCodes.counter11 = dataIn.readLong();
                    returnCodes.counter12 = dataIn.readLong();
                    returnCodes.counter13 = dataIn.readLong();

                    DoormanTelemetry doorman = telemetry.doormanTelemetry;
                    doorman.counter1 = dataIn.readLong();
                    doorman.counter2 = dataIn.readLong();
                    doorman.counter3 = dataIn.readLong();
                    doorman.counter4 = dataIn.readLong();
                    doorman.counter5 = dataIn.readLong();
                    doorman.counter6 = dataIn.readLong();
                    doorman.counter7 = dataIn.readLong();
                    doorman.counter8 = dataIn.readLong();
                    doorman.counter9 = dataIn.readLong();
                    doorman.counter10 = dataIn.readLong();
                    doorman.counter11 = dataIn.readLong();
                    doorman.counter12 = dataIn.readLong();
                    doorman.counter13 = dataIn.readLong();
                    doorman.counter14 = dataIn.readLong();
                    doorman.counter15 = dataIn.readLong();
                    doorman.counter16 = dataIn.readLong();

                    ScanVerdicts verdicts = telemetry.scanVerdicts;
                    verdicts.counter1 = dataIn.readLong();
                    verdicts.counter2 = dataIn.readLong();
                    verdicts.counter3 = dataIn.readLong();
                    verdicts.counter4 = dataIn.readLong();
                    verdicts.counter5 = dataIn.readLong();
                    verdicts.counter6 = dataIn.readLong();
                    verdicts.counter7 = dataIn.readLong();
                    verdicts.counter8 = dataIn.readLong();
                    verdicts.counter9 = dataIn.readLong();
                    verdicts.counter10 = dataIn.readLong();
                    verdicts.counter11 = dataIn.readLong();

                    IdleScanDelayTimeHistogram delayHistogram = telemetry.idleScanDelayHistogram;
                    delayHistogram.bucket1 = dataIn.readLong();
                    delayHistogram.bucket2 = dataIn.readLong();
                    delayHistogram.bucket3 = dataIn.readLong();
                    delayHistogram.bucket4 = dataIn.readLong();
                    delayHistogram.bucket5 = dataIn.readLong();
                    delayHistogram.bucket6 = dataIn.readLong();

                    IdleScanWaitTimeHistogram waitHistogram = telemetry.idleScanWaitHistogram;
                    waitHistogram.bucket1 = dataIn.readLong();
                    waitHistogram.bucket2 = dataIn.readLong();
                    waitHistogram.bucket3 = dataIn.readLong();
                    waitHistogram.bucket4 = dataIn.readLong();
                    waitHistogram.bucket5 = dataIn.readLong();
                    waitHistogram.bucket6 = dataIn.readLong();

                    // Only a file read through to its last bucket is returned; any earlier
                    // IOException leaves returnValue null.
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
            CloseableUtil.close(dataIn);
            CloseableUtil.close(bufferIn);
            CloseableUtil.close(fileIn);
        }

        return returnValue;
    }

    /*
     * Loads telemetry from file; if the load fails, creates a totally new UltralightTelemetry object.
     */
    public static UltralightTelemetry loadOrCreate(Context context, String fileName)
    {
        // Never returns null: a failed load always yields a new object.
        UltralightTelemetry returnValue = load(context, fileName);

        // When all else fails, create UltralightTelemetry by allocating a random ID and record the current timestamp as "created"
        // This can happen if the file is not found, its version is unknown or its contents are broken
        if(returnValue == null) {
            // A random ID and the current time give a new telemetry identity, with all counters
            // starting at zero.
            returnValue = new UltralightTelemetry(UUID.randomUUID(), new Date());
        }

        return returnValue;
    }

}
