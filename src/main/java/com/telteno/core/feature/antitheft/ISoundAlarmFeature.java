package com.telteno.core.feature.antitheft;

/**
 * Stops the alarm, or starts it with four string arguments.
 */
public interface ISoundAlarmFeature
{
    void stopAlarm();
    
    void startAlarmWithText(final String p0, final String p1, final String p2, final String p3);
}
