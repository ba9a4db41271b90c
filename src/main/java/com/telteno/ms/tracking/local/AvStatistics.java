/*
 * Builds per-day antivirus totals for the last 30 local days from scan jobs served by the app's
 * ScanContentProvider. Each job's c12 column is taken as its time, and its c8 and c7 values are
 * added to the detection and suspect counts of that day's slot.
 */
package com.telteno.ms.tracking.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;

final class AvStatistics {
	public static AvDayResult[] loadAvStatistics(final Context context) {
        // Create result for each day
        final AvDayResult[] result = new AvDayResult[30];
        for (int i = 0; i < 30; i++) {
        	result[i] = new AvDayResult();
        }

        // Slot 0 starts at midnight 29 days ago and slot 29 is today. For example, on 30 April
        // slot 0 is 1 April.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -29);

        final String[] columns = {
        		"_id",
                "c12",
                "c8",
                "c7",
        };

        // Times are compared in epoch milliseconds against the start of slot 0.
        final String selection = "c12 >= ?";
        final String[] selectionArgs = {Long.toString(day.getTimeInMillis())};

        final Uri uri = Uri.parse(
        		"content://" + context.getPackageName() +
        			".ScanContentProvider/jobs");
        
        // query may return null, and then all 30 days stay zero.
        final Cursor cursor =
        		context.getContentResolver().query(uri, columns, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                    	final int id = cursor.getInt(0);
                        final long timeStamp = cursor.getLong(1);
                        final int detections = cursor.getInt(2);
                        final int suspects = cursor.getInt(3);

                        Calendar today = Calendar.getInstance();
                        today.setTimeInMillis(timeStamp);
                        today.set(Calendar.HOUR_OF_DAY, 0);
                        today.set(Calendar.MINUTE, 0);
                        today.set(Calendar.SECOND, 0);
                        today.set(Calendar.MILLISECOND, 0);

                        // Rounding rather than truncating keeps days of 23 or 25 hours, around
                        // daylight saving changes, on the right index. For example, a slot 0 start
                        // of midnight 1 March and a job at 14:00 on 3 March give midnight 3 March,
                        // so 2 days and slot 2.
                        final int daysBetweenTs =
                                (int) Math.round(((double) today.getTimeInMillis()
                                            - ((double) day.getTimeInMillis())) / 1000 / 60 / 60 / 24);

                        // Jobs dated after today give an index of 30 or more and are dropped.
                        if (daysBetweenTs >= 0 && daysBetweenTs < 30) {
                        	final AvDayResult dayResult = result[daysBetweenTs];
                        	dayResult.detectionCount += detections;
                        	dayResult.infectionCount = dayResult.infectionCount;
                        	dayResult.suspectCount += suspects;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closed in finally, so a read error still releases the cursor.
                cursor.close();
            }
        }
        
        return result;
	}

}
