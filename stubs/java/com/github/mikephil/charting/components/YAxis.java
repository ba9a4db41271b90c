// Stand-in for the MPAndroidChart bar chart library: only the members ProtectionStatisticDialog calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {
    public boolean enabled = true;
    public boolean drawGridLines = true;
    public boolean startAtZero = false;
    public int axisLineColor = 0xff808080;
    public int textColor = 0xff000000;
    public YAxisValueFormatter valueFormatter;

    /** Hides the axis. */
    public void ʽ() {
        enabled = false;
    }

    public void ˊ(int color) {
        axisLineColor = color;
    }

    public void ˋ(int color) {
        textColor = color;
    }

    /** Draws no grid lines. */
    public void ˊ() {
        drawGridLines = false;
    }

    /** Lets the axis start at zero. */
    public void ʼ() {
        startAtZero = true;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public String format(float value) {
        return valueFormatter != null ? valueFormatter.ˊ(value) : String.valueOf(value);
    }
}
