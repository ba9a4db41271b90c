// Stand-in for the MPAndroidChart bar chart library: only the members ProtectionStatisticDialog calls.
package com.github.mikephil.charting.data;

public class BarData {
    public final String[] xLabels;
    public final BarDataSet dataSet;

    public BarData(String[] xLabels, BarDataSet dataSet) {
        this.xLabels = xLabels;
        this.dataSet = dataSet;
    }

    public float getYMax() {
        float max = 0;
        for (BarEntry e : dataSet.entries) {
            max = Math.max(max, e.value);
        }
        return max;
    }
}
