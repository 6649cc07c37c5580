/*
 * Stand-in for the charting library's ViewPortHandler, named by IValueFormatter. This stand-in has
 * no view port to describe: the chart passes null.
 */
package com.github.mikephil.charting.utils;

public final class ViewPortHandler {
    private ViewPortHandler() {
    }
}
