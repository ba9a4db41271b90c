/*
 * Remote alarm command: starts SoundAlarmService with a repetition count parsed from the request
 * argument, where 0 is used for the lock case. Through checkLocked(), start() may first lock the
 * device. execute() then starts the service and sends a reply built from a string resource, or an
 * empty structured reply when the request has a body. Type 6 requests post their result without
 * any reply. onStop() silences the alarm.
 */
package com.telteno.ms.antitheft;

import android.content.Context;
import android.content.Intent;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.DeviceLocker;
import com.telteno.antitheft.SoundAlarmService;
import com.telteno.common.DeviceInformation;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Calendar;

public class AlarmCommand extends ATCommand
{
	private final String tag2 = "AlarmCommand";
	
	protected final Context context;
	/**
	 * -1 when the argument is missing or not a number; otherwise the parsed value, never below -1.
	 */
	protected final int repetitions;

	public AlarmCommand(MobileSecurityApplication application, ATCommandRequest request)
	{
		super(request);
		
		this.context = application;
		this.repetitions = parseRepetitions(request.argument);		
	}

	@Override
	void start()
	{		
		// A non-zero repetition count, and an alarm request with zero (a lock), go through the
		// lock check first. Zero with the alarm-off type goes straight to execute().
		if (this.repetitions != 0 || request.commandType == 3)
		{
			checkLocked();
		}
		else
		{
		    handler.sendEmptyMessage(320);
		}
	}

	@Override
	void onStop()
	{
		AntiTheft.getInstance().getSoundAlarmFeature().stopAlarm();
	}

	@Override
	protected boolean canFinish(boolean success)
	{
		 DeviceLocker locker = DeviceLocker.getInstance();
		 // Finishes only when the reply was delivered, the device is now locked and the request is
		 // type 3.
		 return success && locker.isLocked() && request.commandType == 3;
	}
	
	@Override
	protected final void execute()
	{
		Intent intent = new Intent(this.context, SoundAlarmService.class);
		// The service receives the count as-is, including 0 and -1.
		intent.putExtra("com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", this.repetitions);
        this.context.startService(intent);

		if (request.commandType == 6)
		{
			super.postResult(true);
		}
		else
		{          
			boolean sendNotification = request.body != null && request.body.length() > 0;

			if (sendNotification == true)
			{
				// A null message leaves only the keyword and the timestamp in the structured
				// reply.
				this.request.sendResponse(null, Calendar.getInstance().getTimeInMillis(), this);
			}
			else
			{
				int messageId;
				
				 // Version 4.3 and less
                if(DeviceInformation.getSdkVersion() < 19) 
                {
                    // On SDK levels below 19 the older strings are used. A count of 0 reports the
                    // lock, anything else reports the alarm.
                    messageId = this.repetitions == 0 ? R.string.locking_succeeded : R.string.alarm_started;
                }
                else
                {
                    messageId = this.repetitions == 0 ? R.string.device_locked_at : R.string.alarm_started_at; 
                }
			    
                String message = buildMessage(messageId);
				this.request.sendResponse(message, Calendar.getInstance().getTimeInMillis(), this);
			}
		}
	}
	
	/**
	 * Examples: null or "" gives -1, "abc" gives -1, "-5" is clamped to -1, "0" gives 0 and "3"
	 * gives 3.
	 */
	private static int parseRepetitions(String repetitionsArg)
	{		
		int repetitions = -1;
		if (repetitionsArg != null && repetitionsArg.length() > 0)
		{
			try
			{
				repetitions = Integer.parseInt(repetitionsArg);
			}
			catch (NumberFormatException e)
			{
				repetitions = -1;
			}
		}
		
		return repetitions < -1 ? -1 : repetitions;
	}
}
