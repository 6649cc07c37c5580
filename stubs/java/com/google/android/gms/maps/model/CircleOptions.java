/*
 * Stand-in for Google Maps' CircleOptions: the settings of a circle (centre, radius in metres,
 * colours) to add to a GoogleMap.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private float zIndex;
    private boolean clickable;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isClickable() {
        return clickable;
    }
}
