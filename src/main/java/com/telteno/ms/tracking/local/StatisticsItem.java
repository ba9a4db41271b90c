/*
 * Holds one statistics row: a timestamp in milliseconds, an event code and up to three optional
 * values that stay null unless set.
 */
package com.telteno.ms.tracking.local;

class StatisticsItem {
	long timestamp;
	int type;
	Integer value1 = null;
	Integer value2 = null;
	Integer value3 = null;
	
	/**
	 * Used when recording; the values stay null and are written as SQL NULL.
	 */
	public StatisticsItem(final long timestamp, final int type) {
		this.timestamp = timestamp;
		this.type = type;
	}
	
	public StatisticsItem(final long timestamp, final int type, 
			final Integer value1, final Integer value2, final Integer value3) {		
		this.timestamp = timestamp;
		this.type = type;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
	}
}
