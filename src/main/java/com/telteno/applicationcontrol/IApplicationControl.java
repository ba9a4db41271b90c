/*
 * Declares the contract for per-package application control. It covers access modes for packages
 * and components, per-day DayLimits, usage and last-used times, the managed package set, pending
 * requests and settings listeners, plus save, reset and applySettings. AccessMode maps integer
 * codes to the four access policies and back, with BasedOnCategory as the fallback.
 */
package com.telteno.applicationcontrol;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

public abstract interface IApplicationControl
{
  public abstract boolean checkAccess(boolean value);
  
  public abstract AccessMode getAccessMode(String packageName);
  
  public abstract AccessMode getAccessModeForComponent(String packageName, String componentName);
  
  public abstract int getCategoryId();
  
  public abstract DayLimits getDayLimits(int day);
  
  public abstract LinkedList getPendingRequests();
  
  public abstract Date getLastUsed(String packageName);
  
  public abstract Date getLastSync();
  
  public abstract HashSet getManagedPackages();
  
  public abstract ArrayList<String> getPackageNames(boolean value);
  
  public abstract int getUsedTime();
  
  public abstract int getUsageSeconds(String packageName);
  
  public abstract boolean isBlocked(String packageName);
  
  public abstract boolean isEnabled();
  
  public abstract boolean isActive();
  
  public abstract boolean isLoaded();
  
  public abstract boolean isSupported(Context context);
  
  public abstract void addSettingsListener(OnApplicationControlSettingsChangedListener listener);
  
  public abstract void removeSettingsListener(OnApplicationControlSettingsChangedListener listener);
  
  public abstract void clearUsage();
  
  public abstract void setActive(boolean active);
  
  public abstract void removePackage(String packageName);
  
  public abstract void reset();
  
  public abstract void setAccessMode(String packageName, AccessMode mode);
  
  public abstract void setCategoryId(int categoryId);
  
  public abstract void setDayLimits(DayLimits dayLimits);
  
  public abstract void setLastUsed(String packageName, Date date);
  
  public abstract void setTimeLimit(String packageName, int limit);
  
  public abstract void setTracking(boolean tracking);
  
  public abstract void save();
  
  public abstract boolean applySettings(boolean value);
  
  public abstract int getRemainingQuota();
  
  public static enum AccessMode
  {
    BasedOnCategory(-1), 
    BlockAlways(0), 
    AllowAlways(1), 
    AllowWithTimeLimits(2);
    
    private AccessMode(int value)
    {
      this.value = value;
    }
    
    public static AccessMode fromValue(int value)
    {
      // Unknown codes fall back to BasedOnCategory; for example, fromValue(7) returns
      // BasedOnCategory and fromValue(1) returns AllowAlways.
      AccessMode mode = (AccessMode)modeByValue.get(value);
      if (mode == null) {
        return BasedOnCategory;
      }
      return mode;
    }
    
    final int value;
    /**
     * This field is declared above the static block so that it is initialized before the loop
     * fills it. Static initializers run in textual order, so placing it after the block would
     * leave it null inside the loop.
     */
    private static final SparseArray<AccessMode> modeByValue = new SparseArray<AccessMode>();
    
    static
    {
      // Enum constructors cannot reference this static map, so the map is filled here once all
      // constants exist.
      for (AccessMode mode : values())
      {
        modeByValue.put(mode.value, mode);
      }
    }
  }
}
