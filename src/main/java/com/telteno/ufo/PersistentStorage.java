package com.telteno.ufo;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.telteno.ufo.util.StringObfuscator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PersistentStorage
{
  /**
   * Created on the first getInstance call; the method is synchronized so concurrent first callers
   * share one instance.
   */
  private static PersistentStorage instance;
  
  private StringObfuscator obfuscator = null;
  
  public interface SettingChangedListener
  {
    public void onSettingChanged(String key, Serializable value);
  }
  
  final SharedPreferences prefs;
  /**
   * Acts as both the key whitelist and the type table: for example getBoolean("ULSETT_z17") throws
   * because that default is 0L.
   */
  final HashMap defaults;
  /**
   * Maps a key to its list of SettingChangedListener; reads and writes happen under this object's
   * monitor.
   */
  private final HashMap listeners;
  
  // Keys whose values are stored obfuscated
  private final static String[] encryptedKeys = {"ULSETT_z13", "ULSETT_z14", "ULSETT_z16",
      "ULSETT_z18", "ULSETT_z19", "ULSETT_z23", "ULSETT_z26"};
  
  public static synchronized PersistentStorage getInstance()
  {
    if (instance == null)
      instance = new PersistentStorage();
    
    return instance;
  }

  private PersistentStorage()
  {
    // Needs ScanManagerImpl.getAppContext() to be set already; while it is null the
    // getContentResolver call throws a NullPointerException.
    obfuscator = new StringObfuscator(Settings.Secure.getString(ScanManagerImpl.getAppContext().getContentResolver(), 
        Settings.Secure.ANDROID_ID), ScanManagerImpl.getAppContext().getPackageName());
    
    prefs = ScanManagerImpl.getAppContext().getSharedPreferences("UltralightPrefs", Context.MODE_PRIVATE);

    defaults = new HashMap();
    defaults.put("ULSETT_a1", false);
    defaults.put("ULSETT_a2", false);
    defaults.put("ULSETT_a3", true);
    defaults.put("ULSETT_a4", false);
    defaults.put("ULSETT_a10", false);
    defaults.put("ULSETT_a8", false);
    defaults.put("ULSETT_a7", true);
    defaults.put("ULSETT_a9", true);
    defaults.put("ULSETT_a5", true);
    defaults.put("ULSETT_a6", true);
    defaults.put("ULSETT_a11", false);
    defaults.put("ULSETT_a12", false);
    defaults.put("ULSETT_z1", true);
    defaults.put("ULSETT_z2", true);

    defaults.put("ULSETT_z13", "");
    defaults.put("ULSETT_z14", "");
    defaults.put("ULSETT_z16", "");
    defaults.put("ULSETT_z17", 0L);
    defaults.put("ULSETT_z20", 0L);
    defaults.put("ULSETT_z18", "{ }");
    defaults.put("ULSETT_z19", "");
    defaults.put("ULSETT_z21", true);
    defaults.put("ULSETT_z22", 0L);
    defaults.put("ULSETT_z23", "{ }");
    defaults.put("ULSETT_z26", "");
    defaults.put("ULSETT_z27", 0L);
    
    listeners = new HashMap();

    // An empty prefs file yields -1, so migration also runs on a first start, finding no keys and
    // only writing the marker.
    if (prefs.getLong("ULSETT_z24", -1) != 2)
      migrateKeys();

    // Must follow migration: verification decrypts every encrypted key, and values still stored
    // raw would be read as if encrypted.
    if (!verifyStorage())
      clearEncryptedKeys();
  }

  private boolean verifyStorage()
  {
    try
    {
      // getStringSafe catches only ClassCastException, so any decrypt failure reaches this catch,
      // and one bad key clears all seven.
      for(int i = 0; i < encryptedKeys.length; i++)
        getStringSafe(encryptedKeys[i], "");
    }
    catch(Exception e)
    {
      return false;
    }
    
    return true;
  }

  private void clearEncryptedKeys()
  {
    SharedPreferences.Editor editor = prefs.edit();
    for(int i = 0; i < encryptedKeys.length; i++)
      editor.remove(encryptedKeys[i]);
    
    editor.commit();
  }
  
  private void migrateKeys()
  {
    String value;
    
    for(int i = 0; i < encryptedKeys.length; i++)
    {
      if (prefs.contains(encryptedKeys[i]))
      {
        // Read raw, without decrypt; the default is never returned because contains was checked
        // first.
        value = prefs.getString(encryptedKeys[i], (String)defaults.get(encryptedKeys[i]));
        if (value != null)
        {
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString(encryptedKeys[i], obfuscator.encrypt(value));
          editor.commit();
        }
      }
    }
    
    SharedPreferences.Editor editor = prefs.edit();
    // Written after the loop; later starts read 2 and skip migration.
    editor.putLong("ULSETT_z24", 2);
    editor.commit();
  }
  
  private boolean getBooleanSafe(String key, boolean def)
  {
    try
    {
      // A value stored under this key with another type throws ClassCastException, and the default
      // is returned instead.
      return prefs.getBoolean(key, def);
    }
    catch(ClassCastException e)
    {
      return def;
    }
  }
  
  public final boolean getBoolean(String key)
  {
    if (defaults.containsKey(key) && defaults.get(key) instanceof Boolean)
      return getBooleanSafe(key, (Boolean)defaults.get(key));
    else
      throw new SettingException("Unknown setting " + key);
  }
  
  private String getStringSafe(String key, String def)
  {
    try
    {
      // An absent key returns the default without decrypting, for example "{ }" for ULSETT_z18.
      return prefs.contains(key) ? obfuscator.decrypt(prefs.getString(key, def)) : def;
    }
    catch(ClassCastException e)
    {
      return def;
    }
  }
  
  public final String getString(String key)
  {
    if (defaults.containsKey(key) && defaults.get(key) instanceof String)
      return getStringSafe(key, (String)defaults.get(key));
    else
      throw new SettingException("Unknown setting " + key);
  }

  public final boolean setString(String key, String value)
  {
    if (!defaults.containsKey(key))
      return false;
    
    boolean success = true;
    
    // Throws SettingException when the key's default is not a String, for example
    // setString("ULSETT_a1", "x").
    String current = getString(key);
    
    // An equal value causes no write and no notification, and the method still returns true.
    if(!current.equals(value))
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(key, obfuscator.encrypt(value));
      // Listeners receive the plain value, and only after commit succeeds; a failed commit returns
      // false.
      if (success = editor.commit())
        notifyListeners(key, value);
    }

    return success;
  }

  private long getLongSafe(String key, long def)
  {
    try
    {
      return prefs.getLong(key, def);
    }
    catch (ClassCastException e)
    {
      return def;
    }
  }
  
  public final long getLong(String key)
  {
    if (defaults.containsKey(key) && defaults.get(key) instanceof Long)
      return getLongSafe(key, (Long)defaults.get(key));
    else
      throw new SettingException("Unknown setting " + key);
  }
  
  public final boolean setLong(String key, long value)
  {
    if (!defaults.containsKey(key))
      return false;
    
    boolean success = true;
    
    // Throws SettingException when the key's default is not a Long, for example
    // setLong("ULSETT_a1", 1).
    long current = getLong(key);
    
    if (current != value)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong(key, value);
      if (success = editor.commit())
        notifyListeners(key, value);
    }

    return success;
  }

  /**
   * Package-visible so that ScanManagerImpl.setPathEnabled can notify after its own boolean write.
   */
  final void notifyListeners(String key, Serializable value)
  {
    List<SettingChangedListener> lst = null;
    synchronized (this)
    {
      if(listeners.containsKey(key))
        lst = new ArrayList<SettingChangedListener>((List<SettingChangedListener>)listeners.get(key));
    }
    if(lst != null)
    {
      for(SettingChangedListener listener : lst)
        listener.onSettingChanged(key, value);
    }
  }

  public final synchronized void addListener(String key, SettingChangedListener listener)
  {
    if (listeners.containsKey(key))
    {
      List<SettingChangedListener> lst = (List<SettingChangedListener>)listeners.get(key);
      lst.add(listener);
    }
    else
    {
      List<SettingChangedListener> lst = new ArrayList<SettingChangedListener>();
      lst.add(listener);
      listeners.put(key, lst);
    }
  }

  public final synchronized void removeListener(String key, SettingChangedListener listener)
  {
    // A list emptied this way stays in the map.
    if (listeners.containsKey(key))
      ((List<SettingChangedListener>)listeners.get(key)).remove(listener);
  }
}
