package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.telteno.core.feature.WifiWarningFeature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.UnknownWifiActivity;

import java.util.List;

/**
 * When configured Wi-Fi networks change and the count grew, shows the unknown network screen
 * unless a package with the configured prefix is installed.
 */
public class WifiStateChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
		{
			return;
		}
    
        if ("android.net.wifi.CONFIGURED_NETWORKS_CHANGE".equals(intent.getAction()))
        {
            WifiManager manager = (WifiManager) MobileSecurityApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> confNetworks = (manager == null) ? null : manager.getConfiguredNetworks();
            
            if (confNetworks != null)
            {
                int count = confNetworks.size();
			    ApplicationSettings settings;

				settings = ApplicationSettings.getInstance();
				// Only growth triggers the prompt; a removal just lowers the stored count.
				if (count > WifiWarningFeature.getConfiguredNetworkCount() &&
                    settings.isEnabled(ApplicationSettings.Key.SHOW_WIFI_WARN_NOTIFICATION))
				{
					List<ApplicationInfo> list =
						context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
					String str = context.getString(R.string.m_packagePrefix);
					boolean isFreedomeDownloaded = false;

					for (ApplicationInfo info : list)
					{
						if (info.packageName.startsWith(str))
						{
							isFreedomeDownloaded = true;
							break;
						}
					}
					if (!isFreedomeDownloaded)
					{				 
						Intent startNotification = new Intent(context, UnknownWifiActivity.class);
                        
						// Required because a receiver context is not an activity.
						startNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(startNotification);
					}
					else
					{
						TrackingHelper.getInstance().track(38, "wifiwarning.action.freedomeinstalled");
					}
				}
				// Stored even when the warning is disabled, so enabling it later does not prompt
				// for networks added meanwhile.
				WifiWarningFeature.setConfiguredNetworkCount(count);
            }
        }
    }
}
