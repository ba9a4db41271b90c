package com.telteno.ms.tracking.local;

import android.content.Context;

/**
 * Day results built by StatisticsManager from the statistics database and the scan jobs.
 */
class Statistics implements IStatistics {
	final Context context;
	final StatisticsDatabase database;
	AvDayResult[] avResults;
	BpDayResult[] bpResults;

	Statistics(final Context context, final StatisticsDatabase database) {
		this.context = context;
		this.database = database;
	}

	@Override
	public final AvDayResult[] getAvResults() {
		return avResults;
	}

	@Override
	public final BpDayResult[] getBpResults() {
		return bpResults;
	}
}
