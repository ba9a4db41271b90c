/*
 * Maps the remote "/Value" setting to the browsing protection feature. apply switches the running
 * feature when the received value differs from the feature's active state, and it also counts the
 * item's own applyIntegerSetting result as a change.
 */
package com.telteno.ms.settings.remote;

import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.RemoteAppSettingItem;

public class SafeBrowsingRemoteSettingHandler extends FeatureRemoteSettingHandler
{
  public SafeBrowsingRemoteSettingHandler()
  {
    settingItems.put("/Value", new RemoteAppSettingItem.RemoteAppSettingIntegerItem(0, 1,
        ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION));
  }

  @Override
  public final boolean apply()
  {
    boolean changed = false;
    MobileSecurityApplication application = MobileSecurityApplication.getInstance();

    RemoteAppSettingItem.RemoteAppSettingIntegerItem item;

    if ((item = (RemoteAppSettingItem.RemoteAppSettingIntegerItem)settingItems.get("/Value")) != null)
    {
      if (item.value != null)
      {
        // Only 1 enables; any other received value, such as 0, disables.
        boolean enabled = item.value.intValue() == 1;
        boolean currentEnabled = Feature.BROWSING_PROTECTION.isActive(application);

        if (currentEnabled != enabled)
        {
          RuntimeEngine.getInstance().postFeatureChange(Feature.BROWSING_PROTECTION.ordinal(), enabled);
          changed = true;
        }
      }

      // Runs even when no value was received, and its result counts as a change on its own.
      if (item.applyIntegerSetting())
      {
        changed = true;
      }
    }

    return changed;
  }
}
