/*
 * Turns an HTTP-style expiry date into the whole seconds remaining from now.
 */
package com.telteno.ufo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TTLUtil {
    public static long ttlSeconds(String expiryHeaderValue) {
        return ttlSecondsFrom(new Date(), expiryHeaderValue);
    }

    /**
     * Parses only values ending in GMT. Null, other zones, unparseable text and past dates all
     * give 0. The millisecond difference is truncated, so 1,999 ms ahead yields 1.
     */
    private static long ttlSecondsFrom(Date startDate, String expiryHeaderEnds) {
        long ttlSeconds = 0;
        if (expiryHeaderEnds != null && expiryHeaderEnds.endsWith("GMT")) {
            SimpleDateFormat df = new SimpleDateFormat("E, d MMM y k:m:s Z", Locale.US);
            try {
                ttlSeconds = (df.parse(expiryHeaderEnds).getTime() - startDate.getTime()) / 1000;
                ttlSeconds = Math.max(ttlSeconds, 0);
            } catch (ParseException e) {
            }
        }
        return ttlSeconds;
    }
}
