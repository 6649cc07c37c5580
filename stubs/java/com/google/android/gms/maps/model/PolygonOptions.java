/*
 * Stand-in for Google Maps' PolygonOptions: the outline of a shape to add to a GoogleMap. Colours,
 * stroke and z-index are accepted but not kept: nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        return this;
    }

    public PolygonOptions fillColor(int color) {
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        return this;
    }

    public PolygonOptions strokeJointType(int jointType) {
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
