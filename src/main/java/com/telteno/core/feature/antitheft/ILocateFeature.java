/*
 * Declares a single locate action that takes two string arguments.
 */
package com.telteno.core.feature.antitheft;

public interface ILocateFeature
{
    void locate(final String p0, final String p1);
}
