/*
 * Stand-in for Google Maps' Circle: a circle on a GoogleMap, made by GoogleMap.addCircle. It stays
 * in its map's getCircles() list until remove() is called.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private final LatLng center;
    private double radius;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public void remove() {
        if (map != null) {
            map.getCircles().remove(this);
        }
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
