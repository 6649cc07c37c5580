/*
 * Stand-in for the RoundTextView library's RoundTextView: a TextView whose setBgColor fills a
 * rounded rectangle background with the given colour.
 */
package com.apg.mobile.roundtextview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class RoundTextView extends TextView {

    private static final float CORNER_RADIUS_DP = 8f;

    private GradientDrawable roundBackground;
    private int bgColor = Color.TRANSPARENT;

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The colour last given to setBgColor; transparent before the first call. */
    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int color) {
        bgColor = color;
        if (roundBackground == null) {
            roundBackground = new GradientDrawable();
            roundBackground.setShape(GradientDrawable.RECTANGLE);
            roundBackground.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    CORNER_RADIUS_DP, getResources().getDisplayMetrics()));
        }
        roundBackground.setColor(color);
        if (getBackground() != roundBackground) {
            setBackground(roundBackground);
        }
    }
}
