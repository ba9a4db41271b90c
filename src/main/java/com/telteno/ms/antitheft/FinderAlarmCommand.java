/*
 * Finder version of the alarm command. It runs only if the Finder feature is active, the alarm
 * command is enabled in the anti-theft settings and runCommand() accepts it. When it runs, it
 * shows the silencer activity and executes at once with no lock check; otherwise it posts a failed
 * result without replying. canFinish() always returns false.
 */
package com.telteno.ms.antitheft;

import android.content.Intent;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.FinderAlarmSilencerActivity;

class FinderAlarmCommand extends AlarmCommand
{
	public FinderAlarmCommand(MobileSecurityApplication app, ATCommandRequest request)
	{
		super(app, request);
	}

	@Override
	final void start()
	{
		boolean enabled = false;
		
		if (Feature.FINDER.isActive(context))		
		{
			AntiTheft antiTheft = AntiTheft.getInstance();
			
			enabled = antiTheft.getSettings().getEnabledCommands().contains(AntiTheftSettings.AntiTheftCommand.COMMAND_ALARM)
					&& antiTheft.runCommand(AntiTheftSettings.AntiTheftCommand.COMMAND_ALARM);
		}

		if (enabled)
		{
			// A count of 0 opens the silencer in its stopped state.
			launchSilencer(repetitions != 0);
			handler.sendEmptyMessage(320);
			
		}
		else
		{
			super.postResult(false);
		}
	}

	@Override
	final void onStop()
	{
		// Brings the silencer forward in its stopped state before the alarm itself is stopped.
		launchSilencer(false);
		super.onStop();
	}

	private void launchSilencer(boolean isAlarmSounding)
	{
        Intent intent = new Intent(context, FinderAlarmSilencerActivity.class);
        // NEW_TASK is required because the context is the application rather than an activity.
        // SINGLE_TOP and REORDER_TO_FRONT reuse a silencer that is already open.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!isAlarmSounding)
        {
        	intent.putExtra("alarm_stopped", true);
        }
        context.startActivity(intent);
	}
	
	@Override
	protected final boolean canFinish(boolean success)
	{
        return false;
	}
}
