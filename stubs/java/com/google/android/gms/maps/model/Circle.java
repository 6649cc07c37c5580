/*
 * Stand-in for Google Maps' Circle: a circle on a GoogleMap, made by GoogleMap.addCircle. It stays
 * in its map's getCircles() list until remove() is called.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private LatLng center;
    private double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private final float zIndex;
    private final boolean clickable;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
        this.zIndex = options.getZIndex();
        this.clickable = options.isClickable();
    }

    public void remove() {
        if (map != null) {
            map.getCircles().remove(this);
        }
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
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
