// Stand-in for the MPAndroidChart bar chart library: only the members ProtectionStatisticDialog calls.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { TOP, BOTTOM }

    public boolean drawGridLines = true;
    public boolean drawAxisLine = true;
    public XAxisPosition position = XAxisPosition.TOP;

    /** Draws no grid lines. */
    public void ˊ() {
        drawGridLines = false;
    }

    /** Draws no axis line. */
    public void ˋ() {
        drawAxisLine = false;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
