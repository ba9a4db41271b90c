package com.telteno.ms.tracking.local;

/**
 * Anti-virus counts of one day.
 */
public class AvDayResult {
	public int detectionCount;
	public int infectionCount;
	public int suspectCount;
}
