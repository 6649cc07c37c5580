/*
 * Stand-in for Google Maps' CircleOptions: the centre and radius in metres of a circle to add to a
 * GoogleMap. Colours, stroke, z-index and clickability are accepted but not kept: nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
