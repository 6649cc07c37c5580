/*
 * Stand-in for Google Maps' MarkerOptions: the settings of a marker to add to a GoogleMap. The icon
 * and z-index are accepted but not kept: nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    private float alpha = 1.0f;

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
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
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

    public float getAlpha() {
        return alpha;
    }
}
