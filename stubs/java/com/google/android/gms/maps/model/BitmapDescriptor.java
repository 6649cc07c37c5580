/*
 * Stand-in for Google Maps' BitmapDescriptor: an image for a marker or ground overlay. It keeps
 * the Bitmap it was made from, so code and tests can tell which image is used.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The Bitmap it was made from, or null when it was made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
