// Stand-in for the MPAndroidChart bar chart library: only the members ProtectionStatisticDialog calls.
package com.github.mikephil.charting.components;

public class Legend {
    public boolean enabled = true;

    /** Hides the legend. */
    public void ʻ() {
        enabled = false;
    }
}
