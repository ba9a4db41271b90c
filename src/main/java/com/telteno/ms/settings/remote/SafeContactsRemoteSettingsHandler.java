/*
 * Applies remote call blocker settings: whether the feature runs, two antispam Settings flags,
 * clearing the whole blacklist, and adding numbers to it. The constructor registers one item per
 * path and command type, and the worker's dispatch fills these items. apply reads each item back
 * by the same key and acts on the feature, on the antispam Settings store or on the blacklist
 * content provider, returning true if any of these actions changed something.
 */
package com.telteno.ms.settings.remote;

import android.content.ContentValues;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.telteno.antispam.Blacklist;
import com.telteno.antispam.Settings;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.RemoteAppSettingItem;

import java.util.ArrayList;

public class SafeContactsRemoteSettingsHandler extends FeatureRemoteSettingHandler
{
  private final String handlerName = "SafeContactsRemoteSettingHandler";
  private final String blackListPath = "/BlackList";

  public SafeContactsRemoteSettingsHandler()
  {
    // The same path can hold a different item for each command, so the SettingKey keeps Delete,
    // Add and Replace on "/BlackList" apart.
    registerItem(new SettingKey("/Value", RemoteSettingsWorker.NodeElement.NODE_REPLACE), new RemoteItemSCFeature());
    registerItem(new SettingKey("/BlackList", RemoteSettingsWorker.NodeElement.NODE_DELETE), new RemoteItemSCFeature());
    registerItem(new SettingKey("/BlackList", RemoteSettingsWorker.NodeElement.NODE_ADD), new RemoteItemSCAddList());
    registerItem(new SettingKey("/BlackList", RemoteSettingsWorker.NodeElement.NODE_REPLACE), new RemoteItemSCFeature());
  }

  @Override
  final boolean apply()
  {
    MobileSecurityApplication app = MobileSecurityApplication.getInstance();

    boolean changeHappened = false;
    RemoteItemSCFeature callBlocker = (RemoteItemSCFeature)getItem("/Value",
                                                        RemoteSettingsWorker.NodeElement.NODE_REPLACE);

    if (callBlocker != null)
    {
      if (callBlocker.value != null)
      {
        // A value of 1 turns the call blocker on and anything else turns it off; the feature
        // change is posted only when it differs from the current active state.
        boolean enableCallBlocker = callBlocker.value.intValue() == 1;
        boolean isCallBlockerEnabled = Feature.CALL_BLOCKER.isActive(app);

        if (isCallBlockerEnabled != enableCallBlocker)
        {
          RuntimeEngine.getInstance().postFeatureChange(Feature.CALL_BLOCKER.ordinal(), enableCallBlocker);
          changeHappened = true;
        }
      }

      if (callBlocker.flag != null)
      {
        boolean showNotification = callBlocker.flag;

        // The flag is written to setting "c2" only when it differs from the stored one, and it
        // counts as a change only if the write reports success.
        if ((Settings.getInt(app, "c2") == 1) != showNotification)
        {
          if (Settings.putInt(app, "c2", showNotification  ? 1 : 0))
          {
            changeHappened = true;
          }
        }
      }
    }

    callBlocker = (RemoteItemSCFeature)getItem("/BlackList", RemoteSettingsWorker.NodeElement.NODE_DELETE);

    // A Delete on "/BlackList" with value 1 removes every row from the blacklist provider; it
    // counts as a change only if at least one row was removed.
    if (callBlocker != null)
    {
      if (callBlocker.value != null && callBlocker.value.intValue() == 1)
      {
        Uri u = Blacklist.Contacts.contentUri;

        if (app.getContentResolver().delete(u, null, null) > 0)
        {
          changeHappened = true;
        }
      }
    }

    callBlocker = (RemoteItemSCFeature)getItem("/BlackList", RemoteSettingsWorker.NodeElement.NODE_REPLACE);

    if (callBlocker != null)
    {
      if (callBlocker.flag != null)
      {
        boolean enableBlackList = callBlocker.flag;

        if ((Settings.getInt(app, "c3") == 1) != enableBlackList)
        {
          if (Settings.putInt(app, "c3", enableBlackList  ? 1 : 0))
          {
            changeHappened = true;
          }
        }
      }
    }

    // Runs after the delete step, so a document that both clears and adds leaves only the newly
    // added numbers.
    RemoteItemSCAddList addList = (RemoteItemSCAddList)getItem("/BlackList", RemoteSettingsWorker.NodeElement.NODE_ADD);

    if (addList != null && addList.entries != null)
    {
      ArrayList<ContentValues> values = new ArrayList<ContentValues>();

      for (String entry : addList.entries)
      {
        ContentValues vals = new ContentValues();
        // Each number is stored under both "c0" and "c1", and the other three columns are set to
        // 1.
        vals.put("c0", entry);
        vals.put("c1", entry);
        vals.put("c2", 1);
        vals.put("c3", 1);
        vals.put("c4", 1);
        values.add(vals);
      }

      // An Add whose list parsed to nothing, such as ",", inserts nothing.
      if (values.size() > 0)
      {
        if (app.getContentResolver().bulkInsert(Blacklist.Contacts.contentUri, values.toArray(new
            ContentValues[0])) > 0)
        {
          changeHappened = true;
        }
      }
    }

    return changeHappened;
  }

  /**
   * Holds the parsed value and flag for apply to read. Both apply methods are overridden to return
   * false, so the inherited item writes nothing itself and the handler's apply does all the work.
   */
  class RemoteItemSCFeature extends RemoteAppSettingItem.RemoteAppSettingIntegerItem
  {
    public RemoteItemSCFeature()
    {
      super(0, 1, new ApplicationSettings.Key[] { null });
    }

    @Override
    public final boolean applyIntegerSetting()
    {
      return false;
    }

    @Override
    public final boolean applyBooleanSetting()
    {
      return false;
    }
  }

  class RemoteItemSCAddList extends FeatureRemoteSettingHandler.RemoteSettingItem<String>
  {
    private ArrayList<String> entries;

    private RemoteItemSCAddList()
    {
      super();
    }

    @Override
    protected final boolean parseValue(String content)
    {
      // Null or empty content is rejected and leaves any earlier list in place.
      if (content == null || content.length() == 0)
      {
        return false;
      }

      // Splits on commas, trims each piece, drops empty pieces, and skips any number that equals
      // one already kept or matches it under PhoneNumberUtils.compare. For example, " 123, 123
      // ,456" yields ["123", "456"]. Each call replaces the previous list.
      String numbers[] = content.split(",");
      entries = new ArrayList<String>();

      for (String n : numbers)
      {
        String num = n.trim();

        if (num.length() > 0)
        {
          boolean alreadyExists = false;

          if (entries != null && !entries.isEmpty())
          {
            for (String number : entries)
            {
              if (number.compareTo(num) == 0 || PhoneNumberUtils.compare(number, num))
              {
                alreadyExists = true;
                break;
              }
            }
          }

          if (!alreadyExists)
          {
            entries.add(num);
          }
        }
      }

      return true;
    }
  }
}
