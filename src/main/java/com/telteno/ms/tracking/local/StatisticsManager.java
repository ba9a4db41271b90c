/*
 * Writes StatisticsItems to StatisticsDatabase and turns the last 30 days of them into per-day
 * results. addItem first deletes rows older than 31 days, at most about once a day per instance,
 * then inserts the item. getStatistics buckets the items by local day into 30 BpDayResult and
 * AvDayResult slots, then adds in the per-day scan totals from AvStatistics. Both methods are
 * synchronized on the instance, so a cleanup or insert never overlaps a read.
 */
package com.telteno.ms.tracking.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.core.FClock;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class addds statistics item to local storage and reads it from storage.
 * Local storage update is synchronized. 
 */
class StatisticsManager {
	/**
	 * Milliseconds in 24 hours: 86,400,000.
	 */
	private static long dayMillis = 1000 * 60 * 60 * 24;
	private final StatisticsDatabase database;
	private final Context context;
	/**
	 * Null until the first addItem, so the first add in each process always cleans up.
	 */
	private Calendar lastCleanup = null;
	
	/***
	 * Create new instance of statistics manager.
	 */
	public StatisticsManager(final MobileSecurityApplication context) {
		this.context = context;
		this.database = new StatisticsDatabase(context);
	}
	
	/**
	 * Adds new item to the storage. 
	 * @param item - item to add.
	 */
	public final synchronized void addItem(final StatisticsItem item) {
		FClock clock = FClock.getInstance();
		// Uses the synced clock when one is available, otherwise device time.
		final Calendar c = Calendar.getInstance();
		if (clock.fixedTime != -1000L) {
			c.setTimeInMillis(clock.fixedTime);
		}
		
		// check cleanup required (cleanup one time per 24 hours, not on each add)
		c.add(Calendar.DAY_OF_MONTH, -1);
		// Cleans up when the last cleanup is older than now minus one day. For example, after a
		// cleanup at 10:00 Monday, an add at 09:00 Tuesday compares with 09:00 Monday and skips,
		// while an add at 10:01 Tuesday cleans up.
		if (lastCleanup == null || lastCleanup.compareTo(c) < 0) {
			final FClock deleteClock = FClock.getInstance();
			// The cutoff is 31 days, 2,678,400,000 ms, before now, which still covers the 30-day
			// window that getStatistics reads.
			final long oldTimestamp = 
					(deleteClock.fixedTime == -1000L ? System.currentTimeMillis() : deleteClock.fixedTime)
					- dayMillis * 31L;
			
			final SQLiteDatabase db = database.getWritableDatabase();
			db.delete(StatisticsDatabase.TABLE1, 
					StatisticsDatabase.TABLE1_C_1 + "< ?",
					new String[] { String.valueOf(oldTimestamp) });
			
			final FClock cleanupClock = FClock.getInstance();
			final Calendar cleanupTime = Calendar.getInstance();
			if (cleanupClock.fixedTime != -1000L) {
				cleanupTime.setTimeInMillis(cleanupClock.fixedTime);
			}
			lastCleanup = cleanupTime;
		}
		
		final SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		  values.put(StatisticsDatabase.TABLE1_C_1, item.timestamp);
		  values.put(StatisticsDatabase.TABLE1_C_2, item.type);
		  // Null values are written as SQL NULL.
		  values.put(StatisticsDatabase.TABLE1_C_3, item.value1);
		  values.put(StatisticsDatabase.TABLE1_C_4, item.value2);
		  values.put(StatisticsDatabase.TABLE1_C_5, item.value3);
		  
		  // insert statement
		  db.insert(StatisticsDatabase.TABLE1, null, values);
	}
	
	/**
	 * Build statistics from the storage.
	 *  
	 * @return ready statistics.
	 */
	public final synchronized Statistics getStatistics() {
		
		final Statistics result = new Statistics(context, database);
        // Create result for each day
        result.avResults = new AvDayResult[30];
        result.bpResults = new BpDayResult[30];
        for (int i = 0; i < 30; i++) {
        	result.avResults[i] = new AvDayResult();
        	result.bpResults[i] = new BpDayResult();
        }

        // Same window as AvStatistics: slot 0 is midnight 29 days ago and slot 29 is today, so the
        // two arrays line up index by index when merged below.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -29);
        
        // The upper bound is device time, not the synced clock, so an item stamped later than that
        // by the synced clock is not read.
        final ArrayList<StatisticsItem> statList = result.database.queryItems(
        		day.getTimeInMillis(), System.currentTimeMillis());

        for (StatisticsItem item : statList) {
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(item.timestamp);
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            // Rounded so that daylight saving shifts still land on whole days.
            final int daysBetweenTs =
                    (int) Math.round(((double) today.getTimeInMillis()
                                - ((double) day.getTimeInMillis())) / 1000 / 60 / 60 / 24);

	        if (daysBetweenTs >= 0 && daysBetweenTs < 30) {
	        	final BpDayResult day1 = result.bpResults[daysBetweenTs];
	        	final AvDayResult day2 = result.avResults[daysBetweenTs];

	        	final int type = item.type;
	        	// Each item adds one to one counter of its day; codes other than 32, 11 and 33 are
	        	// ignored.
	        	if (type == 32) {
	        		day1.safeBrowsingCount++;
	        	} else if (type == 11) {
	        		day1.blockedPageCount++;
	        	} else if (type == 33) {
	        		day2.detectionCount++;
	                if (item.value1 == 3) {
	                    day2.infectionCount++;
	                }
	        	}
	        }
        }

        // Load data about av scans from job database
        final AvDayResult[] list = AvStatistics.loadAvStatistics(result.context);
        // Adds the scan-job totals day by day; suspect counts come only from the scan jobs.
        for (int i = 0; i < 30; i++) {
        	final AvDayResult day1 = result.avResults[i];
        	final AvDayResult day2 = list[i];

        	day1.detectionCount += day2.detectionCount;
    	    day1.infectionCount += day2.infectionCount;
    	    day1.suspectCount += day2.suspectCount;
        }

        return result;
	}
}
