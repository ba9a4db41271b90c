package com.telteno.ms.settings.remote;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.RemoteAppSettingItem;

/**
 * The "Password" subtree: "/Value" carries the shared master password hash in the remote settings
 * (PBKDF2) format and "/Salt" its salt; "/Value/Editable" locks or frees local changes of it.
 */
public class MasterPwdRemoteHandler extends FeatureRemoteSettingHandler
{
  public MasterPwdRemoteHandler()
  {
    settingItems.put("/Value", new RemoteAppSettingItem.RemoteAppSettingStringItem(ApplicationSettings.Key.SHARED_MASTER_PASSWORD));
    settingItems.put("/Salt", new RemoteAppSettingItem.RemoteAppSettingStringItem(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_SALT));
  }

  @Override
  final boolean apply()
  {
    boolean applied = false;

    RemoteAppSettingItem.RemoteAppSettingStringItem hash = (RemoteAppSettingItem.RemoteAppSettingStringItem) settingItems.get("/Value");
    RemoteAppSettingItem.RemoteAppSettingStringItem salt = (RemoteAppSettingItem.RemoteAppSettingStringItem) settingItems.get("/Salt");

    if (hash.value != null)
    {
      applied = ApplicationSettings.getInstance().setSharedMasterPasswordWithSalt(hash.value, salt.value);
    }

    if (hash.applyBooleanSetting())
      applied = true;

    return applied;
  }
}
