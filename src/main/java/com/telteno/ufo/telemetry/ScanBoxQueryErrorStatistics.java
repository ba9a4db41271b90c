package com.telteno.ufo.telemetry;

import com.telteno.ufo.lynx.IcapQuery;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * ScanBox error statistics.
 */
public class ScanBoxQueryErrorStatistics {
    long cancelledCount;
    long cantConnectCount;
    long serverNotTrustedCount;
    long noContentCount;
    long unexpected100Count;
    long unexpectedCloseCount;
    long malformedReplyCount;
    long readTimeoutCount;
    long httpErrorCount;

    /**
     * Adds counter by counter and leaves the passed statistics unchanged.
     */
    final void merge(ScanBoxQueryErrorStatistics inputErrorStatistics) {
        cancelledCount += inputErrorStatistics.cancelledCount;
        cantConnectCount += inputErrorStatistics.cantConnectCount;
        serverNotTrustedCount += inputErrorStatistics.serverNotTrustedCount;
        noContentCount += inputErrorStatistics.noContentCount;
        unexpected100Count += inputErrorStatistics.unexpected100Count;

        unexpectedCloseCount += inputErrorStatistics.unexpectedCloseCount;
        malformedReplyCount += inputErrorStatistics.malformedReplyCount;
        readTimeoutCount += inputErrorStatistics.readTimeoutCount;
        httpErrorCount += inputErrorStatistics.httpErrorCount;
    }

    /** Record a ScanboxQueryReport.
     *
     *  Each query result type of the report is added to the corresponding statistics counter.
     *
     *  Each returned HTTP error code other than 429 and 413 is counted as an HTTP error.
     *
     * @param queryReport to be recorded in the statistics.
     */
    final void recordReport(ScanboxQueryReport queryReport) {
        // The list must hold IcapQuery.QueryResult values. Results not listed in the switch are
        // ignored and touch no counter.
        for (IcapQuery.QueryResult queryResult : (ArrayList<IcapQuery.QueryResult>) queryReport.queryResults) {
            switch (queryResult) {
                case CANCELLED: cancelledCount++; break;
                case UNEXPECTED_100: unexpected100Count++; break;
                case NO_CONTENT: noContentCount++; break;
                case SERVER_NOT_TRUSTED: serverNotTrustedCount++; break;
                case CANT_CONNECT: cantConnectCount++; break;
                case UNEXPECTED_CLOSE: unexpectedCloseCount++; break;
                case MALFORMED_REPLY: malformedReplyCount++; break;
                case READ_TIMEOUT: readTimeoutCount++; break;
                default: break;
            }
        }

        // The list must hold Integer values. For example, 404 and 500 each add one, while 399, 413
        // and 429 add nothing.
        for (int returnCode : (ArrayList<Integer>) queryReport.returnCodes) {
            if (returnCode > 399 // Error
                    && returnCode != 429  // Too Many Requests
                    && returnCode != 413  // Request Entity Too Large
                    ) {
                httpErrorCount++;
            }
        }
    }

    /**
     * Read statistics data from stream it was written to in writeTo.
     * @param stream
     * @throws IOException
     */
    final void readFrom(DataInputStream stream) throws IOException {
        // Reads nine longs, 72 bytes, in the exact order writeTo emits them. Input that is too
        // short throws EOFException after some fields are already set.
        cancelledCount = stream.readLong();
        cantConnectCount = stream.readLong();
        serverNotTrustedCount = stream.readLong();
        noContentCount = stream.readLong();
        unexpected100Count = stream.readLong();

        unexpectedCloseCount = stream.readLong();
        malformedReplyCount = stream.readLong();
        readTimeoutCount = stream.readLong();
        httpErrorCount = stream.readLong();
    }

    /**
     * Write out error statistics data to stream.
     * @param stream
     * @throws IOException
     */
    final void writeTo(DataOutputStream stream) throws IOException {
        // Nine longs, 72 bytes. The order is shared with readFrom and must change together with
        // it.
        stream.writeLong(cancelledCount);
        stream.writeLong(cantConnectCount);
        stream.writeLong(serverNotTrustedCount);
        stream.writeLong(noContentCount);
        stream.writeLong(unexpected100Count);

        stream.writeLong(unexpectedCloseCount);
        stream.writeLong(malformedReplyCount);
        stream.writeLong(readTimeoutCount);
        stream.writeLong(httpErrorCount);
    }
}
