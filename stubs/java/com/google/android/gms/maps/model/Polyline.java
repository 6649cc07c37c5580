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

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
    }

    public void remove() {
        if (map != null) {
            map.getPolylines().remove(this);
        }
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
