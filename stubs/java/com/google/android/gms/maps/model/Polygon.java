/*
 * Stand-in for Google Maps' Polygon: a filled shape on a GoogleMap, made by GoogleMap.addPolygon.
 * It stays in its map's getPolygons() list until remove() is called.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final GoogleMap map;
    private final List<LatLng> points;
    private final int strokeColor;
    private final int fillColor;
    private final float strokeWidth;
    private final int strokeJointType;
    private final float zIndex;

    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeJointType = options.getStrokeJointType();
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        if (map != null) {
            map.getPolygons().remove(this);
        }
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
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
