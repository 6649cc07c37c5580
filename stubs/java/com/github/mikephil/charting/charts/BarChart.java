/*
 * Stand-in for the charting library's BarChart: a View that draws its BarData as plain filled bars
 * scaled to the data's highest value, with the value labels above (or inside the top of) the bars
 * and the x axis labels and line below them. Description, legend and y axes are never drawn; they
 * can only be switched on and off. animateY only redraws.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;

public class BarChart extends View {

    private static final float AXIS_TEXT_SIZE_DP = 10f;
    private static final float GAP_DP = 2f;

    private final XAxis xAxis = new XAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();

    private BarData data;
    private boolean fitBars;
    private boolean drawValueAboveBar = true;
    private String noDataText = "No chart data available.";

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        barPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStrokeWidth(dp(1f));
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Widens the x range by half a bar on each side, so the outer bars are drawn whole. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /** Drawn in the middle while the chart has no data. */
    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();

        if (data == null) {
            if (noDataText != null && !noDataText.isEmpty()) {
                textPaint.setColor(Color.BLACK);
                textPaint.setTextSize(dp(12f));
                canvas.drawText(noDataText, (left + right) / 2f, (top + bottom) / 2f, textPaint);
            }
            return;
        }

        // The x range of all entries.
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float valueTextHeight = 0f;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
            }
            valueTextHeight = Math.max(valueTextHeight, dp(set.getValueTextSize()));
        }
        if (xMin > xMax) {
            return;
        }

        float gap = dp(GAP_DP);
        float axisTextSize = dp(AXIS_TEXT_SIZE_DP);
        if (xAxis.isEnabled()) {
            bottom -= axisTextSize + 2 * gap;
        }
        if (drawValueAboveBar) {
            top += valueTextHeight + gap;
        }
        if (right <= left || bottom <= top) {
            return;
        }

        float barWidth = data.getBarWidth();
        float margin = fitBars ? barWidth / 2f : 0f;
        float rangeStart = xMin - margin;
        float range = Math.max(xMax + margin - rangeStart, Math.max(barWidth, 1f));
        float xScale = (right - left) / range;
        float yMax = data.getYMax();
        float yScale = yMax > 0f ? (bottom - top) / yMax : 0f;

        for (int index = 0; index < data.getDataSets().size(); index++) {
            BarDataSet set = data.getDataSets().get(index);
            IValueFormatter formatter = set.getValueFormatter();
            barPaint.setColor(set.getColor());
            textPaint.setColor(set.getValueTextColor());
            textPaint.setTextSize(dp(set.getValueTextSize()));
            for (BarEntry entry : set.getEntries()) {
                float centre = left + (entry.getX() - rangeStart) * xScale;
                // Negative values are drawn here as empty bars at the baseline. The library
                // instead draws them downward from zero.
                float barTop = bottom - Math.max(entry.getY(), 0f) * yScale;
                canvas.drawRect(centre - barWidth * xScale / 2f, barTop, centre + barWidth * xScale / 2f, bottom, barPaint);
                if (formatter != null) {
                    // This stand-in has no view port: null goes in its place.
                    String label = formatter.getFormattedValue(entry.getY(), entry, index, null);
                    if (label != null && !label.isEmpty()) {
                        float baseline = drawValueAboveBar ? barTop - gap : barTop + textPaint.getTextSize() + gap;
                        canvas.drawText(label, centre, baseline, textPaint);
                    }
                }
            }
        }

        if (xAxis.isEnabled()) {
            linePaint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(left, bottom, right, bottom, linePaint);
            IAxisValueFormatter formatter = xAxis.getValueFormatter();
            if (formatter != null) {
                textPaint.setColor(xAxis.getTextColor());
                textPaint.setTextSize(axisTextSize);
                float step = Math.max(xAxis.getGranularity(), (xMax - xMin) / Math.max(xAxis.getLabelCount() - 1, 1));
                if (step <= 0f) {
                    step = 1f;
                }
                float baseline = bottom + gap + axisTextSize;
                int count = (int) Math.floor((xMax - xMin) / step + 1e-3f) + 1;
                for (int i = 0; i < count; i++) {
                    float x = xMin + i * step;
                    String label = formatter.getFormattedValue(x, xAxis);
                    if (label != null) {
                        canvas.drawText(label, left + (x - rangeStart) * xScale, baseline, textPaint);
                    }
                }
            }
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
