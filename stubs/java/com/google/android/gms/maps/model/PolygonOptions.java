/*
 * Stand-in for Google Maps' PolygonOptions: the outline and colours of a shape to add to a
 * GoogleMap.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int strokeColor = 0xff000000;
    private int fillColor;
    private float strokeWidth = 10f;
    private int strokeJointType;
    private float zIndex;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeJointType(int jointType) {
        this.strokeJointType = jointType;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeJointType() {
        return strokeJointType;
    }

    public float getZIndex() {
        return zIndex;
    }
}
