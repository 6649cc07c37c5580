/*
 * Stand-in for Google Maps' Polyline: a line on a GoogleMap, made by GoogleMap.addPolyline. It
 * stays in its map's getPolylines() list until remove() is called.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final List<LatLng> points;
    private final int jointType;
    private final float width;
    private final int color;
    private final float zIndex;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        this.jointType = options.getJointType();
        this.width = options.getWidth();
        this.color = options.getColor();
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        if (map != null) {
            map.getPolylines().remove(this);
        }
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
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
