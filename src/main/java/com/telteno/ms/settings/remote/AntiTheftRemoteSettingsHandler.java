package com.telteno.ms.settings.remote;

import com.telteno.antitheft.ATRemoteSettingItem;
import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.DeviceAdministrator;
import com.telteno.applicationcontrol.AppControlRemoteSettingItem;
import com.telteno.applicationcontrol.IApplicationControl;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.RemoteAppSettingItem;
import com.telteno.parentalcontrol.ParentalControl;
import com.telteno.parentalcontrol.ParentalControlRemoteSettingItem;
import com.telteno.parentalcontrol.ParentalControlSettings;

/**
 * Applies the anti-theft switch, the e-mail address and the trusted number from the items
 * registered here. applySettings returns true when any local state was written.
 */
public class AntiTheftRemoteSettingsHandler extends FeatureRemoteSettingHandler
{
	// Setting paths
	private final String trustedNumberPath = "/TrustedNumber";
	
	/**
	 * Constructor
	 */
	public AntiTheftRemoteSettingsHandler()
	{
		settingItems.put("/Value", new ATRemoteSettingItem.ATEnabledItem());
		settingItems.put("/TrustedNumber", new ATRemoteSettingItem.TrustedNumberItem());
		settingItems.put("/EmailAddress", new RemoteAppSettingItem.EmailAddressItem());
	}

	/**
	 * Apply all remote settings
	 * @return applied :	true if anything changed
	 */
	@Override
	final boolean apply()
	{
		boolean applied = false;
		
		// Apply enabled setting
		ATRemoteSettingItem.ATEnabledItem item = (ATRemoteSettingItem.ATEnabledItem) settingItems.get("/Value");
		if (item != null)
		{
			if(item.value != null)
			{
				// Only 1 enables. Any other value disables.
				boolean enabled = (item.value == 1) ? true : false;
		
				// A) Don't try to enable if we don't have a correct admin state
				// B) Don't try to enable if we don't have a password
				if (enabled &&
					(!DeviceAdministrator.getInstance().isAdminActiveAndValid() ||
					!FSMSPasswordUtility.hasPassword()))
				{
					// An enable request without a valid device admin or a password is not applied.
					// applied stays false and only the changed flag is set.
					changed = true;
				}
				else
				{				
					MobileSecurityApplication app = MobileSecurityApplication.getInstance();
					if (Feature.ANTI_THEFT.isActive(app) != enabled)
					{
						// The settings flag and the protection state are switched together so the
						// two stay in step.
						AntiTheft.getInstance().getSettings().setEnabled(enabled);
						AntiTheft.getInstance().setProtectionEnabled(enabled);
						applied = true;
					}
					
					// Clear password when anti-theft is disabled if parental control is not active/enabled
					if (!enabled && !Feature.PARENTAL_CONTROL.isActive(app) && FSMSPasswordUtility.hasPassword())
					{
						FSMSPasswordUtility.changePassword(null, null);
						applied = true;
					}
					
					// Enforce app control and exploitation prevention off if AT is enabled
					if (enabled)
					{
						// Enabling anti-theft turns off parental control, application control,
						// exploitation protection and tracking, in this order. Disabling
						// anti-theft later does not turn any of them back on here.
						ParentalControlSettings.getInstance().setParentalControlEnabled(false);

						// Disable application control
						IApplicationControl appControlLibrary = RuntimeEngine.getInstance().getApplicationControl(); 
						appControlLibrary.applySettings(false);
						
						// Turn off exploitation protection
						ParentalControl.getInstance().setExploitationProtection(false);
						
						// Turn off tracking
						RuntimeEngine.getInstance().getApplicationControl().setTracking(false);

						// Disable the parental control enabled setting
						ParentalControlRemoteSettingItem parentalControlItem = new ParentalControlRemoteSettingItem(ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED);
						parentalControlItem.flag = false;
						// Every key the item holds is written false. With no keys, nothing is
						// written.
						if (parentalControlItem.keys != null && parentalControlItem.keys.length != 0)
						{
							ParentalControlSettings parentalControlSettings = ParentalControlSettings.getInstance();
							if (parentalControlItem.flag != null)
							{
								for (ParentalControlSettings.Key key : parentalControlItem.keys)
								{
									parentalControlSettings.setBooleanSetting(key, parentalControlItem.flag.booleanValue());
								}
							}
						}
						
						new AppControlRemoteSettingItem.AppControlRemoteEnableItem().flag = false;
					}
				}			
			}
			
			// Apply keys
			if (item.applyKeys())
				applied = true;
		}
				
		
		// Apply (Anti-theft) email address setting
		RemoteAppSettingItem.EmailAddressItem emailAddressItem = (RemoteAppSettingItem.EmailAddressItem) settingItems.get("/EmailAddress");
		if (emailAddressItem != null)
		{
			// Value
			if(emailAddressItem.value != null)
			{
				ApplicationSettings appSettings = ApplicationSettings.getInstance();
				String appEmail = appSettings.getString(ApplicationSettings.Key.EMAIL_ADDRESS);
				
				// Remove null
				if("null".equals(emailAddressItem.value))
				{
					// The literal text "null" clears the address. It is written only when an
					// address is stored, so repeating it reports no change.
					if(appEmail != null)
					{
						applied |= appSettings.setString(ApplicationSettings.Key.EMAIL_ADDRESS, (String) null);
					}
				}
				// Set
				else if (!emailAddressItem.value.equals(appEmail))
				{
					applied |= appSettings.setString(ApplicationSettings.Key.EMAIL_ADDRESS, emailAddressItem.value);
				}				
			}
			
			// Boolean settings
			if (emailAddressItem.applyBooleanSetting() || applied)
				applied = true;
		}
		
		
		// Apply trusted number setting
		ATRemoteSettingItem.TrustedNumberItem tnl = (ATRemoteSettingItem.TrustedNumberItem) settingItems.get("/TrustedNumber");
		if (tnl != null)
		{
			// The number and the keys are applied separately. Either one reporting a change makes
			// the result true.
			if ( tnl.applyNumber() )
				applied = true;

			if ( tnl.applyKeys() )
				applied = true;
		}	
		
		return applied;
	}	
}
