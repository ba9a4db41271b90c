/*
 * Hosts the unknown-Wi-Fi warning dialog in a full-screen activity and turns the user's choice
 * into a store visit or a tracking event. The dialog is shown after resume, and the activity
 * finishes on any dialog result.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.common.PackageUtility;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.UnknownWifiDialog;

public class UnknownWifiActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener
{
	private static final String WIFIDIALOG_TAG = "wifi.dialog";
	
	@Override
	protected final String createDialog(String tag)
	{
		return null;
	}
	
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		// The tag check keeps a dialog that the fragment manager restored after recreation from
		// being shown twice.
		if (getSupportFragmentManager().findFragmentByTag(WIFIDIALOG_TAG) == null)
		{
			UnknownWifiDialog dialog = new UnknownWifiDialog();
	        dialog.resultPending = true;
	        dialog.show(getSupportFragmentManager(), WIFIDIALOG_TAG);
		}
	}
	
	@Override
	public final void onDialogResult(String tag, int resultCode, Bundle result)
	{
		if (tag.equals(WIFIDIALOG_TAG) == true)
		{
			// Result codes -1 and -3 open the companion app's store listing and track the positive
			// event; any other code tracks the negative one.
			if ((resultCode == -1) || (resultCode == -3))
			{
				PackageUtility.openStoreListingWithTracking(this, getString(R.string.wifi_companion_package), "android_fsms_wifi_warning", getPackageName(), "fsms_app");
			    TrackingHelper.getInstance().trackEvent(38, "wifiwarning.action.positive");
			}
			else
			    TrackingHelper.getInstance().trackEvent(38, "wifiwarning.action.negative"); 
		}
		finish();
	}
}
