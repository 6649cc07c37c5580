/*
 * Stand-in for the charting library's AxisBase: the axis handed to an IAxisValueFormatter.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
}
