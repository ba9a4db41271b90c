// Stand-in for the MPAndroidChart bar chart library: only the members ProtectionStatisticDialog calls.
package com.github.mikephil.charting.formatter;

public interface YAxisValueFormatter {
    /** Text of an axis label for the value. */
    String ˊ(float value);
}
