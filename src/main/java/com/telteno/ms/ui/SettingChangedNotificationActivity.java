/*
 * Stays open only to show a dialog when device administration is inactive or the lock password is
 * not sufficient; in every other case it finishes, as it also does on pause and when the dialog
 * closes.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;

import com.telteno.antitheft.DeviceAdministrator;
import com.telteno.ms.R;

public class SettingChangedNotificationActivity extends BaseFullScreenActivity
{
	private final String tag = "SettingChangedNotificationActivity";
	
	private final String dialogId = "DEVICE_LOCK_DISABLED_DIALOG";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.decoy);

		// When a dialog is already recorded, the check is skipped and the activity stays open.
		if (currentDialog == null)
		{
			final Intent intent = getIntent();
			if (intent.getIntExtra("extra_setting_notification_type", 0) == 50001)
			{
				final DeviceAdministrator deviceAdministrator = DeviceAdministrator.getInstance();
				if (!deviceAdministrator.isAdminActiveAndValid() || !deviceAdministrator.checkPasswordSufficient())
				{
					//show notification dialog
					currentDialog = dialogId;
					return;
				}
			}
			//any other case - close the activity
			finish();
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Finishing on pause means the activity never lingers in the background.
		finish(); 
	}
	
	@Override
	public final void onDialogClosed(int dialogId, String tag)
	{
		super.onDialogClosed(dialogId, tag);
		finish();
	}
	
	@Override
	protected final String createDialog(String tag)
	{
		// Only this activity's own tag produces a dialog; any other tag returns null.
		if (dialogId.equals(tag))
		{
			return AppDialog.showCategory7Dialog(604, null, dialogId, this, this);
		}
		else
		{
			return null;
		}
	}
}
