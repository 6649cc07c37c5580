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

    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
    }

    public void remove() {
        if (map != null) {
            map.getPolygons().remove(this);
        }
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
