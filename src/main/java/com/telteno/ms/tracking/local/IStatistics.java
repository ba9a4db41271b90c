package com.telteno.ms.tracking.local;

/**
 * Protection statistics of the last 30 days, one result a day, oldest first.
 */
public interface IStatistics {
	public AvDayResult[] getAvResults();

	public BpDayResult[] getBpResults();
}
