/*
 * Stand-in for Google Maps' Marker: a pin on a GoogleMap, made by GoogleMap.addMarker. It stays in
 * its map's getMarkers() list until remove() is called.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private String snippet;
    private float alpha;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.alpha = options.getAlpha();
    }

    public void remove() {
        if (map != null) {
            map.getMarkers().remove(this);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
