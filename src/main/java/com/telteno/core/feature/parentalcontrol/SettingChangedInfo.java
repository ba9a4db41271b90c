/*
 * Carries one parental control setting change: a public key and its new value, held privately as a
 * string.
 */
package com.telteno.core.feature.parentalcontrol;

import com.telteno.parentalcontrol.ParentalControlSettings;

public class SettingChangedInfo
{
    public ParentalControlSettings.Key key;
    private String value;
    
    public SettingChangedInfo(final ParentalControlSettings.Key key, final String value) {
        this.key = null;
        this.value = null;
        this.key = key;
        this.value = value;
    }
}
