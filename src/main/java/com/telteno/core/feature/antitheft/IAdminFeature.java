package com.telteno.core.feature.antitheft;

/**
 * Device-admin actions: lock, unlock, and password changes.
 */
public interface IAdminFeature
{
    void lockScreen(final String p0);
    
    void lockScreenWithMessage(final String p0, final String p1);
    
    void resetPassword(final String p0, final String p1);
    
    void setAdminPassword(final String p0, final String p1);
    
    void unlockScreen(final String p0);
}
