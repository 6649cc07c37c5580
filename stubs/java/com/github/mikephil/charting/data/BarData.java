/*
 * Stand-in for the charting library's BarData: the data sets a BarChart draws, and the width of
 * their bars in x units.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarData {

    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    /** The highest y of all entries; 0 when there are no entries. */
    public float getYMax() {
        boolean any = false;
        float max = 0f;
        for (BarDataSet set : dataSets) {
            for (BarEntry entry : set.getEntries()) {
                if (!any || entry.getY() > max) {
                    max = entry.getY();
                    any = true;
                }
            }
        }
        return max;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }
}
