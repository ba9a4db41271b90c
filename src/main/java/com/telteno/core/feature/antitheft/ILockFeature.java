/*
 * Declares a single lock action that takes three string arguments.
 */
package com.telteno.core.feature.antitheft;

public interface ILockFeature
{
    void lock(final String p0, final String p1, final String p2);
}
