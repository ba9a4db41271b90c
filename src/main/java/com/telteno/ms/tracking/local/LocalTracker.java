/*
 * Records selected events into the local statistics store and serves statistics requests, doing
 * all database work on its own HandlerThread. handleEvent only posts messages. handleMessage runs
 * on the worker thread: it either stamps a record with the synced clock time, or device time when
 * none is available, and stores it through StatisticsManager, or it builds statistics for the
 * registered callback. setTrackingAllowed does nothing, so recording does not depend on consent.
 */
package com.telteno.ms.tracking.local;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telteno.core.FClock;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.ITrackingHelper;
import com.telteno.ms.ui.dialogs.ProtectionStatisticDialog;

import java.lang.ref.WeakReference;

public class LocalTracker implements ITrackingHelper, LocalStatsManager, Handler.Callback {
	/**
	 * Message codes. For records, arg1 carries the event code and arg2 carries the detection value
	 * of code 33.
	 */
	private final int recordItemWhat = 2;
	private final int statsRequestWhat = 1;
	
	private final StatisticsManager statisticsManager;
	private final Handler handler;
	private WeakReference<ICallBack> callback = new WeakReference<ICallBack>(null);
	private final MobileSecurityApplication application;
	
	public LocalTracker(final MobileSecurityApplication application) {
		this.application = application;
		this.statisticsManager = new StatisticsManager(application);
		
		// One worker looper, so records and statistics reads run one at a time, in the order they
		// were posted.
		final HandlerThread thread = new HandlerThread("local tracker");
		thread.start();
		handler = new Handler(thread.getLooper(), this);
	}
	
	@Override
	public final void handleEvent(final int etType, final Object... extraInfo) {
		switch (etType) {
		case 11: { // block page shown
			Message msg = handler.obtainMessage(recordItemWhat, etType, 0);
			handler.sendMessage(msg);
			return;
		}
		case 32: {
			Message msg = handler.obtainMessage(recordItemWhat, etType, 0);
			handler.sendMessage(msg);
			return;
		}
		case 33: {
			// Code 33 needs a second extra that unboxes to int; extraInfo[0] is not used.
			int detections = (int)extraInfo[1];
			Message msg = handler.obtainMessage(recordItemWhat, etType, detections);
			handler.sendMessage(msg);
		}
		}
	}
	
	@Override
	public final void setTrackingAllowed(final boolean isAllowed) {
		// Local tracker should always track data
	}
	
	@Override
	public final void loadStatistics(final ProtectionStatisticDialog obj) {
		// The callback is held weakly and replaces any earlier one, so only the latest dialog can
		// receive the result.
		callback = new WeakReference<ICallBack>(obj);
		handler.sendEmptyMessage(statsRequestWhat);
	}
	
	@Override
	public boolean handleMessage(final Message msg) {
		if (msg.what == recordItemWhat) {
			FClock clock = FClock.getInstance();
			// -1000 means that no synced time is available
			final long timestamp = clock.fixedTime != -1000L ?
					clock.fixedTime : System.currentTimeMillis();
			
			final StatisticsItem item = new StatisticsItem(timestamp, msg.arg1);
			
			switch(msg.arg1) {
				case 33:
					// Only code 33 stores a value; codes 11 and 32 store just time and type.
					item.value1 = msg.arg2;
					break;
				
				default:
					break;
			}
			
			statisticsManager.addItem(item);
			return  true;
		}
		
		if (msg.what == statsRequestWhat) {
			// If the dialog has already been collected, no statistics are built at all.
			ICallBack cb = callback.get();
			if (cb != null) {
				IStatistics stat = statisticsManager.getStatistics();
				cb.onStatisticsLoaded(stat.getAvResults(), stat.getBpResults());
			}
			return  true;
		}
		
		return false;
	}
}
