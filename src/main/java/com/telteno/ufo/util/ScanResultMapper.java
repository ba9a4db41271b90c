/*
 * Converts internal scan outcomes and job states into numeric codes and readable text.
 * toResultCode and toResultName work as a pair, and toJobCode summarises a ScanJob. toErrorMessage
 * names the error codes that job results carry.
 */
package com.telteno.ufo.util;

import com.telteno.ufo.ScanManagerImpl;
import com.telteno.ufo.scanner.AJob;
import com.telteno.ufo.scanner.ScanJob;

public class ScanResultMapper {

    /**
     * ERROR, AUTHENTICATION_ERROR and EXPIRED all collapse to 5, so toResultName cannot tell them
     * apart; any value without a case returns 0.
     */
    public static int toResultCode(ScanManagerImpl.ScanResultInternal result) {
        switch (result) {
            case CLEAN:
                return 1;
            case INFECTED:
                return 2;
            case INFECTED_PUA:
                return 3;
            case CANCELLED:
                return 4;
            case ERROR:
            case AUTHENTICATION_ERROR:
            case EXPIRED:
                return 5;
            case UNKNOWN_SKIPPED:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Codes 0 and 6 both read Unknown, while any number outside 0 to 6 keeps the parenthesised
     * default.
     */
    public static String toResultName(int resultCode) {
        String name = "(unknown)";
        switch (resultCode) {
            case 1:
                name = "Clean";
                break;
            case 2:
                name = "Infected - Malware";
                break;
            case 3:
                name = "Infected - PUA";
                break;
            case 4:
                name = "Cancelled";
                break;
            case 5:
                name = "Error";
                break;
            case 0:
            case 6:
                name = "Unknown";
                break;
        }
        return name;
    }

    /**
     * In progress gives 1. A completed job gives 2 when its resultCode is 0, 4 when it is 103
     * (named Cancelled by toErrorMessage) and 3 for any other nonzero code. Any other status gives
     * 0, and a completed job with resultCode 104, for example, maps to 3.
     */
    public static int toJobCode(ScanJob job) {
        if (job.status == AJob.Status.IN_PROGRESS) {
            return 1;
        }
        if (job.status == AJob.Status.COMPLETED && job.resultCode != 0) {
            if (job.resultCode == 103) {
                return 4;
            }
            return 3;
        } else if (job.status == AJob.Status.COMPLETED) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Codes outside 0 and 100 to 104 fall back to the parenthesised unknown text.
     */
    public static String toErrorMessage(int errcode) {
        String message = "(unknown)";
        switch (errcode) {
            case 0:
                message = "(no error)";
                break;
            case 100:
                message = "Generic error";
                break;
            case 101:
                message = "File not found";
                break;
            case 102:
                message = "Subscription expired";
                break;
            case 103:
                message = "Cancelled";
                break;
            case 104:
                message = "Network error";
                break;
        }
        return message;
    }
}
