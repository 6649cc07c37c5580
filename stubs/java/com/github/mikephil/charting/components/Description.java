/*
 * Stand-in for the charting library's Description: the chart's description text. This stand-in
 * draws none; it can only be switched on and off.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
