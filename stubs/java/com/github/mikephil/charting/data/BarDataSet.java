// Stand-in for the MPAndroidChart bar chart library: only the members ProtectionStatisticDialog calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {
    public final List<BarEntry> entries;
    public final String label;
    public int[] colors = { 0xff808080 };
    public boolean drawValues = true;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = new ArrayList<BarEntry>(entries);
        this.label = label;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    /** Draws no value above the bars. */
    public void ʼ() {
        drawValues = false;
    }
}
