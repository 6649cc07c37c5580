/*
 * Stand-in for Google Maps' CameraUpdateFactory: makes the CameraUpdates the app uses.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, null);
    }

    /** Moves the camera's target to latLng, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(null, latLng);
    }
}
