/*
 * Stand-in for the charting library's ComponentBase: the part of a chart (axis, description,
 * legend) that can be switched on and off.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
