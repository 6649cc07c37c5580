/*
 * Stand-in for the charting library's Legend. This stand-in draws none; it can only be switched on
 * and off.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
