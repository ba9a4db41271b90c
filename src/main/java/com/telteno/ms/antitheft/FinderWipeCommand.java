/*
 * Finder version of the wipe command. It locks first if the Finder feature, the wipe setting and
 * runCommand() all allow it. After the reply is delivered it wipes the device, and it reports that
 * the request may finish only when it was enabled.
 */
package com.telteno.ms.antitheft;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;

class FinderWipeCommand extends WipeCommand
{
	private boolean enabled = false;
	
	public FinderWipeCommand(MobileSecurityApplication application, ATCommandRequest request)
	{
		super(application, request);
	}

	@Override
	protected final void start()
	{
		if (Feature.FINDER.isActive(context))
		{

			AntiTheft antiTheft = AntiTheft.getInstance();
			
			this.enabled = antiTheft.getSettings().getEnabledCommands().contains(AntiTheftSettings.AntiTheftCommand.COMMAND_WIPE)
					&& antiTheft.runCommand(AntiTheftSettings.AntiTheftCommand.COMMAND_WIPE);
		}

		if (this.enabled)
		{
			checkLocked();
			return;
		}

		super.postResult(false);
	}	
	
	@Override
	protected final boolean canFinish(boolean success)
	{
	    // The wipe happens only after the reply was delivered, so the sender is told before the
	    // data is erased.
	    if (success)
		{
		    wipeDevice();
		}
		
		return enabled;
	}

}
