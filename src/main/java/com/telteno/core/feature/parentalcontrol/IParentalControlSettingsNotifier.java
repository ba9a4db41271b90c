/*
 * Lets listeners subscribe to parental control setting changes. addListener reports success as a
 * boolean, and each change arrives as a SettingChangedInfo.
 */
package com.telteno.core.feature.parentalcontrol;

public interface IParentalControlSettingsNotifier
{
    boolean addListener(final OnSettingChangedListener p0);
    
    void removeListener(final OnSettingChangedListener p0);
    
    public interface OnSettingChangedListener
    {
        void onSettingChanged(final SettingChangedInfo p0);
    }
}
