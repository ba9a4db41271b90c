/*
 * Hands out the four anti-theft action objects, for locate, lock, sound alarm and wipe, as
 * concrete types from the antitheft package.
 */
package com.telteno.core.feature.antitheft;

import com.telteno.antitheft.LocateFeature;
import com.telteno.antitheft.LockFeature;
import com.telteno.antitheft.SoundAlarmFeature;
import com.telteno.antitheft.WipeFeature;

public interface IAntiTheftFeature
{
    LocateFeature getLocateFeature();
    
    LockFeature getLockFeature();
    
    SoundAlarmFeature getSoundAlarmFeature();
    
    WipeFeature getWipeFeature();
}
