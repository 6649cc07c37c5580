/*
 * Stand-in for Google Maps' Marker: a pin on a GoogleMap, made by GoogleMap.addMarker. It stays in
 * its map's getMarkers() list until remove() is called.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float alpha;
    private float zIndex;
    private boolean visible = true;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.alpha = options.getAlpha();
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        if (map != null) {
            map.getMarkers().remove(this);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
