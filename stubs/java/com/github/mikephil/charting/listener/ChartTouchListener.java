/*
 * Stand-in for the charting library's ChartTouchListener: only its ChartGesture type, which
 * OnChartGestureListener names. This stand-in reports no gestures, so it lists none.
 */
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    private ChartTouchListener() {
    }

    public enum ChartGesture {
    }
}
