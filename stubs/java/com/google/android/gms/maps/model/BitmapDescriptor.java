/*
 * Stand-in for Google Maps' BitmapDescriptor: an image for a marker or ground overlay. It keeps
 * its source (a drawable resource id or a Bitmap) so code and tests can tell which image is used.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource id it was made from, or 0 when it was made from a Bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The Bitmap it was made from, or null when it was made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
