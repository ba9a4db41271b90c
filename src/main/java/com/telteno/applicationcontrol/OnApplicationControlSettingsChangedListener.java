/*
 * Callback that receives an enabled flag and is registered through
 * IApplicationControl.addSettingsListener.
 */
package com.telteno.applicationcontrol;

public abstract interface OnApplicationControlSettingsChangedListener
{
  public abstract void onSettingsChanged(boolean enabled);
}
