/*
 * Stand-in for the charting library's IAxisValueFormatter: writes an axis label for an x value.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
