package com.telteno.ms.tracking.local;

/**
 * Browsing protection counts of one day.
 */
public class BpDayResult {
	public int safeBrowsingCount;
	public int blockedPageCount;
}
