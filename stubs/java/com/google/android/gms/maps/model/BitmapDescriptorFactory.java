/*
 * Stand-in for Google Maps' BitmapDescriptorFactory: makes BitmapDescriptors that remember their
 * Bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // The resource id is ignored here; Google Maps loads the image from that resource.
        return new BitmapDescriptor(null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
