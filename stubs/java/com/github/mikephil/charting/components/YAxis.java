/*
 * Stand-in for the charting library's YAxis: the chart's left and right axes. This stand-in draws
 * neither; they can only be switched on and off.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
