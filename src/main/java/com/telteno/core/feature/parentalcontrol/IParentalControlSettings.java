/*
 * Reads parental control settings by key: booleans with a caller default, integers without one.
 */
package com.telteno.core.feature.parentalcontrol;

public interface IParentalControlSettings
{
    boolean getBooleanSetting(final String p0, final boolean p1);
    
    int getIntSetting(final String p0);
}
