package com.telteno.ms.settings.remote;

import org.w3c.dom.Node;

import java.util.HashMap;

/**
 * Base of the per-feature handlers of a remote settings XML. Each handler owns the items of its
 * subtree (./TelteNo/SafeAnyWhere/Settings/<Feature>), keyed by the item path ("/Value") or, where
 * one path takes different operations, by a SettingKey of path and operation. A node whose path
 * ends in "/Editable" sets the item's editability flag, any other node hands its Data text to the
 * item's parseValue. apply() writes what the items hold into the feature's settings.
 */
public abstract class FeatureRemoteSettingHandler
{
  private static final String editableSuffix = "/Editable";

  protected final HashMap<Object, RemoteSettingItem<?>> settingItems = new HashMap<Object, RemoteSettingItem<?>>();

  /**
   * Set when the handler holds back a requested change (the anti-theft switch without a device
   * administrator or password).
   */
  protected boolean changed;

  /**
   * @return true if any local setting was changed
   */
  abstract boolean apply();

  /**
   * True when a requested change was held back: the service then neither records nor
   * acknowledges the file, so the same file is processed again later.
   */
  final boolean isUpToDate()
  {
    return changed;
  }

  protected final void registerItem(SettingKey key, RemoteSettingItem<?> item)
  {
    settingItems.put(key, item);
  }

  protected final RemoteSettingItem<?> getItem(String path, RemoteSettingsWorker.NodeElement operation)
  {
    RemoteSettingItem<?> item = settingItems.get(new SettingKey(path, operation));
    return item != null ? item : settingItems.get(path);
  }

  void applyRemoteNode(String uri, Node dataNode, RemoteSettingsWorker.NodeElement operation)
  {
    String text = dataNode != null ? dataNode.getTextContent().trim() : null;

    // An item refuses a bad value itself: its value (or flag) stays null and nothing is applied.
    if (uri.endsWith(editableSuffix))
    {
      RemoteSettingItem<?> item = getItem(uri.substring(0, uri.length() - editableSuffix.length()), operation);
      if (item != null)
        item.setEditable(text);
    }
    else
    {
      RemoteSettingItem<?> item = getItem(uri, operation);
      if (item != null)
        item.parseValue(text);
    }
  }

  /**
   * "/Blacklist/entry" gives "/Blacklist"; a path of one element is returned as it is.
   */
  static String extractItemPath(String uri)
  {
    int index = uri.lastIndexOf('/');
    return index > 0 ? uri.substring(0, index) : uri;
  }

  /**
   * @return the decimal value of the trimmed text, null if it is none
   */
  public static Integer parseInteger(String str)
  {
    if (str == null)
      return null;

    try
    {
      return Integer.valueOf(str.trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /**
   * One setting of a feature: the parsed value and whether the user may edit the setting locally.
   */
  public static abstract class RemoteSettingItem<E>
  {
    public E value;
    public Boolean flag;

    /**
     * Parses the Data text of the item's node into value.
     *
     * @return false if the text is not a valid value
     */
    protected abstract boolean parseValue(String str);

    /**
     * "1" makes the setting editable, "0" locks it; anything else is refused and leaves flag null.
     */
    public boolean setEditable(String str)
    {
      Integer i = parseInteger(str);
      flag = (i == null || (i != 0 && i != 1)) ? null : Boolean.valueOf(i == 1);
      return flag != null;
    }
  }

  public static final class SettingKey
  {
    final String path;
    final RemoteSettingsWorker.NodeElement operation;

    public SettingKey(String path, RemoteSettingsWorker.NodeElement operation)
    {
      this.path = path;
      this.operation = operation;
    }

    @Override
    public boolean equals(Object o)
    {
      if (!(o instanceof SettingKey))
        return false;
      SettingKey other = (SettingKey) o;
      return path.equals(other.path) && operation == other.operation;
    }

    @Override
    public int hashCode()
    {
      return path.hashCode() * 31 + operation.hashCode();
    }
  }
}
