/*
 * Stand-in for Google Maps' GroundOverlay: an image laid over a GoogleMap, made by
 * GoogleMap.addGroundOverlay. It stays in its map's getGroundOverlays() list until remove() is
 * called; setImage swaps the image (the app animates frames that way).
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {
    private final GoogleMap map;
    private final LatLngBounds bounds;
    private BitmapDescriptor image;

    public GroundOverlay(GoogleMap map, GroundOverlayOptions options) {
        this.map = map;
        this.bounds = options.getBounds();
        this.image = options.getImage();
    }

    public void remove() {
        if (map != null) {
            map.getGroundOverlays().remove(this);
        }
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public void setImage(BitmapDescriptor image) {
        this.image = image;
    }

    public float getZIndex() {
        // Always 0 here; Google Maps returns the z-index the overlay was given.
        return 0f;
    }
}
