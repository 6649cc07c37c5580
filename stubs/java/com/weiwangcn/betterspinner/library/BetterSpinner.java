/*
 * Stand-in for the BetterSpinner library's BetterSpinner: an AutoCompleteTextView that can't be
 * typed into and drops its whole list down when tapped (or clicked); picking an item sets the text.
 */
package com.weiwangcn.betterspinner.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

public class BetterSpinner extends AutoCompleteTextView {

    public BetterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // No key listener: no typing and no soft keyboard.
        setKeyListener(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isEnabled() && !isPopupShowing()) {
            showDropDown();
        }
        return handled;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (isEnabled() && !isPopupShowing()) {
            showDropDown();
        }
        return handled;
    }

    /** The text never narrows the list, so the whole list always drops down. */
    @Override
    public boolean enoughToFilter() {
        return false;
    }
}
