/*
 * Holds a wipe on/off switch and a wipe action that takes three strings.
 */
package com.telteno.core.feature.antitheft;

public interface IWipeFeature
{
    boolean isWipeEnabled();
    
    void setWipeEnabled(final boolean p0);
    
    void wipe(final String p0, final String p1, final String p2);
}
