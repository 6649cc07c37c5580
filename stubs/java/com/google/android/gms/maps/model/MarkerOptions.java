/*
 * Stand-in for Google Maps' MarkerOptions: the settings of a marker to add to a GoogleMap. A null
 * icon stands for the default pin.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float alpha = 1.0f;
    private float zIndex;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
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

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getZIndex() {
        return zIndex;
    }
}
