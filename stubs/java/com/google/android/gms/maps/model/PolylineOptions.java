/*
 * Stand-in for Google Maps' PolylineOptions: the points and style of a line to add to a GoogleMap.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int jointType;
    private float width = 10f;
    private int color = 0xff000000;
    private float zIndex;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        this.jointType = jointType;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getJointType() {
        return jointType;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getZIndex() {
        return zIndex;
    }
}
