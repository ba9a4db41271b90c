/*
 * Applies remotely pushed anti-virus values to the device: the constructor registers one ranged
 * integer item per setting path with the ApplicationSettings keys it drives, and apply() then
 * processes those items in a fixed order. Two locals link the steps: avEnabled holds the feature
 * state after the "/Value" step, and resetScans records whether any step changed something the
 * scan schedule depends on. The schedule is rebuilt once, at the very end, so that several changes
 * in one batch cause only one rescheduling call.
 */
package com.telteno.ms.settings.remote;

import com.telteno.antivirus.ScanScheduler;
import com.telteno.common.DateUtils;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.RemoteAppSettingItem;

public class AntiVirusRemoteSettingsHandler extends FeatureRemoteSettingHandler
{
	private final String rtpnPath = "/RTPN";
	private final String scheduledPath = "/Scheduled";
	private final String scheduledFrequencyPath = "/Scheduled/Frequency";
	private final String scheduledWeekDayPath = "/Scheduled/WeekDay";
	private final String scheduledTimePath = "/Scheduled/Time";
	
	/**
	 * Week days are accepted only in the range 1 to 7.
	 */
	private final int weekDayMin = 1;
	private final int weekDayMax = 7;
	
	private final int timeMin = 0;
	/**
	 * Scan time is counted in minutes since midnight, so the upper bound is 23*60+59 = 1439, which
	 * is 23:59.
	 */
	private final int timeMax = 23*60+59;
	
	
	/**
	 * Constructor
	 */
	public AntiVirusRemoteSettingsHandler()
	{
		// Anti-Virus enabled setting
		settingItems.put("/Value", new RemoteAppSettingItem.RemoteAppSettingIntegerItem(0, 1,								
				ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION,
				ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));
	
		// Anti-Virus RTP notifications enabled setting
		settingItems.put(rtpnPath, new RemoteAppSettingItem.RemoteAppSettingIntegerItem(0, 1,
				ApplicationSettings.Key.SHOW_APP_NOTIFICATIONS));			
		
		// Anti-Virus scheduled scan on/off setting
		settingItems.put(scheduledPath, new RemoteAppSettingItem.RemoteAppSettingIntegerItem(0, 1,
				ApplicationSettings.Key.SCHEDULED_SCAN));		
		
		// Anti-Virus scan frequency setting
		settingItems.put(scheduledFrequencyPath, new RemoteAppSettingItem.RemoteAppSettingIntegerItem(1, 3,
				ApplicationSettings.Key.SCAN_FREQUENCY));	
		
		// Anti-Virus scan week day 
		settingItems.put(scheduledWeekDayPath, new RemoteAppSettingItem.RemoteAppSettingIntegerItem(weekDayMin, weekDayMax,
				ApplicationSettings.Key.SCAN_DAY));
		
		// Anti-Virus scan time setting
		settingItems.put(scheduledTimePath, new RemoteAppSettingItem.RemoteAppSettingIntegerItem(timeMin, timeMax,
				ApplicationSettings.Key.SCAN_TIME));
	}

	/**
	 * Apply remote settings for all items.
	 * @return applied :	true if anything changed
	 */
	@Override
	public final boolean apply()
	{
		boolean applied = false;
		boolean resetScans = false;
		// Stays true when no "/Value" item is present, so the final rescheduling check then does
		// not block on the feature state.
		boolean avEnabled = true;
		
		ApplicationSettings settings = ApplicationSettings.getInstance();
		
		// Apply enabled setting
		RemoteAppSettingItem.RemoteAppSettingIntegerItem avItem = (RemoteAppSettingItem.RemoteAppSettingIntegerItem) settingItems.get("/Value");
		if (avItem != null)
		{
			if(avItem.value != null)
			{
				// Only 1 enables the feature; any other non-null value disables it.
				avEnabled = (avItem.value == 1) ? true : false;
				
				MobileSecurityApplication app = MobileSecurityApplication.getInstance();
				// Enable/disable AV module
				if (Feature.ANTI_VIRUS.isActive(app) != avEnabled)
				{
					// The feature change is posted rather than applied in place. resetScans is set
					// because whether scheduled scans may run depends on avEnabled.
					RuntimeEngine.getInstance().postFeatureChange(Feature.ANTI_VIRUS.ordinal(), avEnabled);

					applied = true;
					resetScans = true;
				}
			}
			else
			{
				// With no remote value, the current feature state is used so that the rescheduling
				// decision below matches the device.
				avEnabled = Feature.ANTI_VIRUS.isActive(MobileSecurityApplication.getInstance());
			}
			
			// apply keys
			if (avItem.applyBooleanSetting())
				applied = true;
		}
		
		// Apply (AV) RTPN setting
		RemoteAppSettingItem.RemoteAppSettingIntegerItem rtpnItem = (RemoteAppSettingItem.RemoteAppSettingIntegerItem) settingItems.get(rtpnPath);
		if (rtpnItem != null)
		{
			if(rtpnItem.value != null)
			{
				boolean rtpnEnabled = (rtpnItem.value == 1) ? true : false;
				
				Boolean localRTPN = settings.getBoolean(ApplicationSettings.Key.SHOW_APP_NOTIFICATIONS);
				// The notification flag is written only when it differs from the stored value, so
				// applied reports real changes only.
				if (localRTPN.booleanValue() != rtpnEnabled)
				{
					applied = true;
					settings.setBoolean(ApplicationSettings.Key.SHOW_APP_NOTIFICATIONS, rtpnEnabled);
				}
			}
			
			// apply keys
			if (rtpnItem.applyBooleanSetting())
				applied = true;
		}
						
		// Apply scheduled scan on/off setting
		RemoteAppSettingItem.RemoteAppSettingIntegerItem scheduledItem = (RemoteAppSettingItem.RemoteAppSettingIntegerItem) settingItems.get(scheduledPath);
		if (scheduledItem != null)
		{
			// A) integer
			if(scheduledItem.applyIntegerSetting())
			{
				// applyIntegerSetting reports true when the stored value changed, and only such a
				// change asks for a reset.
				resetScans = true;
			}
			
			// B) boolean setting			
			if(scheduledItem.applyBooleanSetting() || resetScans)
			{
				// resetScans carries over from earlier steps, so applied is also set here whenever
				// any earlier step has already asked for a reset.
				applied = true;
			}
		}
		
		// Apply scheduled frequency setting
		RemoteAppSettingItem.RemoteAppSettingIntegerItem freqItem = (RemoteAppSettingItem.RemoteAppSettingIntegerItem) settingItems.get(scheduledFrequencyPath);
		if (freqItem != null)
		{
			// A) integer item, different value
			if(freqItem.applyIntegerSetting())
			{
				// A new scan frequency invalidates the pending schedule.
				resetScans = true;
			}

			// B) boolean setting			
			if(freqItem.applyBooleanSetting() || resetScans)
			{
				applied = true;
			}
		}
		
		// Apply scheduled week day setting
		RemoteAppSettingItem.RemoteAppSettingIntegerItem weekdayItem = (RemoteAppSettingItem.RemoteAppSettingIntegerItem) settingItems.get(scheduledWeekDayPath);
		if (weekdayItem != null)
		{
	 		// A) integer item, different value will cause true
			if(weekdayItem.applyIntegerSetting())
			{
				// A new scan day invalidates the pending schedule.
				resetScans = true;
			}
			
			// B) boolean setting			
			if(weekdayItem.applyBooleanSetting() || resetScans)
			{
				applied = true;
			}
		}
		
		// Apply scheduled time setting
		RemoteAppSettingItem.RemoteAppSettingIntegerItem timeItem = (RemoteAppSettingItem.RemoteAppSettingIntegerItem) settingItems.get(scheduledTimePath);
		if (timeItem != null)
		{
			// Reset scans if value changed
			if(timeItem.value != null)
			{
				// The minute count is split into hour and minute before formatting. For example,
				// 570 gives 570 / 60 = 9 and 570 % 60 = 30, which is 9:30.
				String s = DateUtils.formatHourMinute(timeItem.value / 60, timeItem.value % 60);
				// Comparing the formatted string with the stored SCAN_TIME skips a write and a
				// reschedule when the time is unchanged. A null result from formatting is ignored.
				if ((s != null) && !s.equals(settings.getString(ApplicationSettings.Key.SCAN_TIME)))
				{
					settings.setString(ApplicationSettings.Key.SCAN_TIME, s);
					applied = true;
					resetScans = true;
				}
			}
			
			// apply keys
			if (timeItem.applyBooleanSetting())
				applied = true;
		}
		
		if (resetScans)
		{
			// The Boolean is null-checked before it is unboxed below.
			Boolean scheduledScansEnabled = settings.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN);
			// A next scan is scheduled only when scheduled scans are on and anti-virus is enabled.
			// Otherwise buildScanIntent is called instead.
			if (scheduledScansEnabled != null && scheduledScansEnabled && avEnabled)
			{
				ScanScheduler.scheduleNextScan();
			}
			else
			{
				ScanScheduler.buildScanIntent();
			}
		}
		
		return applied;
	}
}
