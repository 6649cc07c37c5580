/*
 * Stand-in for the charting library's XAxis: where its labels go, how they are spaced and coloured,
 * and the formatter that writes them.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private IAxisValueFormatter valueFormatter;
    private XAxisPosition position = XAxisPosition.BOTTOM;
    private float granularity = 1f;
    private int labelCount = 6;
    private int textColor = Color.BLACK;
    private int axisLineColor = Color.GRAY;

    /** Writes the labels; without one no labels are drawn. */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /** This stand-in draws no grid lines, whatever is asked. */
    public void setDrawGridLines(boolean enabled) {
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /** The smallest x step between two labels. */
    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /** The most labels drawn. */
    public int getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(int count) {
        // The library clamps the count to 2..25; this stub keeps any value.
        labelCount = count;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }
}
