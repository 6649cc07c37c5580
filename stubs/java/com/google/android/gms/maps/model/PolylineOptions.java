/*
 * Stand-in for Google Maps' PolylineOptions: the points of a line to add to a GoogleMap. Joint
 * type, width, colour and z-index are accepted but not kept: nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
