package com.telteno.core.feature.antitheft;

/**
 * Actions of verified admin SMS commands: wipe, lock, reset, locate and alarm.
 */
public interface IAdminFeature
{
    void reset(final String adminId);
    
    void wipe(final String adminId, final String pass);
    
    void soundAlarm(final String adminId, final String pass);
    
    void lock(final String adminId, final String pass);
    
    void locate(final String adminId);
}
