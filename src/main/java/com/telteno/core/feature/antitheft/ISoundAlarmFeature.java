package com.telteno.core.feature.antitheft;

/**
 * Alarm action, either plain or with four string arguments.
 */
public interface ISoundAlarmFeature
{
    void startAlarm();
    
    void startAlarmWithText(final String p0, final String p1, final String p2, final String p3);
}
