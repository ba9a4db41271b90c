/*
 * Contract for loading protection statistics asynchronously: loadStatistics takes the dialog, and
 * results arrive later through ICallBack.
 */
package com.telteno.ms.tracking.local;

import com.telteno.ms.ui.dialogs.ProtectionStatisticDialog;

public interface LocalStatsManager {
	/**
	 * Loads last protection statistics.
	 */
	public void loadStatistics(final ProtectionStatisticDialog obj);
	
	/**
	 * Statistics callback.
	 */
	public interface ICallBack {
		/**
		 * Both arrays are indexed by day, oldest first; LocalTracker passes 30-entry arrays from
		 * StatisticsManager.
		 */
		public void onStatisticsLoaded(AvDayResult[] avResultList,
				BpDayResult[] bpResultList);
	}
}
