/*
 * Finder version of the locate command. It runs only if the Finder feature is active, the locate
 * command is enabled in settings and runCommand() accepts it. It then starts collecting a location
 * at once, and otherwise posts a failed result.
 */
package com.telteno.ms.antitheft;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;

class FinderLocateCommand extends LocateCommand
{
	public FinderLocateCommand(MobileSecurityApplication application, ATCommandRequest request)
	{
		// Not forced, so no lock check is made on this path and the reply has no device header.
		super(application, request, false);
	}

	@Override
	final void start()
	{
		boolean enabled = false;
		
		if (Feature.FINDER.isActive(context))
		{
			AntiTheft antiTheft = AntiTheft.getInstance();
			
			enabled = antiTheft.getSettings().getEnabledCommands().contains(AntiTheftSettings.AntiTheftCommand.COMMAND_LOCATE)
					&& antiTheft.runCommand(AntiTheftSettings.AntiTheftCommand.COMMAND_LOCATE);
		}
		
		if (enabled)
		{
		    handler.sendEmptyMessage(320);
		}
		else
		{
			super.postResult(false);
		}
	}
	
	@Override
	protected final boolean canFinish(boolean success)
	{
		return false;
	}
}
