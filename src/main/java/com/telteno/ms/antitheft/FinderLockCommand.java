/*
 * Finder version of the lock command. It locks only if the Finder feature is active, the lock
 * command is enabled in settings and runCommand() accepts it. Otherwise it posts a failed result.
 */
package com.telteno.ms.antitheft;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;

class FinderLockCommand extends LockCommand
{

    private final MobileSecurityApplication application;

    public FinderLockCommand(MobileSecurityApplication application, ATCommandRequest request)
	{
		super(request);
        this.application = application;
	}

	@Override
	final void start()
	{		   

		boolean enabled = false;
		
		if (Feature.FINDER.isActive(this.application))
		{
			AntiTheft antiTheft = AntiTheft.getInstance();
			
			enabled = antiTheft.getSettings().getEnabledCommands().contains(AntiTheftSettings.AntiTheftCommand.COMMAND_LOCK)
					&& antiTheft.runCommand(AntiTheftSettings.AntiTheftCommand.COMMAND_LOCK);
		}
		
		if (enabled)
		{
		    // Locks the device first, then continues with LockCommand's execute().
		    checkLocked();
		}
		else
		{
		    super.postResult(false);
		}
	}	
}
