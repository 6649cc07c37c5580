/*
 * Stand-in for Google Maps' CameraUpdate: a camera move made by CameraUpdateFactory, applied by
 * GoogleMap.moveCamera/animateCamera. It holds either a whole new CameraPosition or a new target
 * that keeps the current zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;

    CameraUpdate(CameraPosition position, LatLng target) {
        this.position = position;
        this.target = target;
    }

    /** The camera position that results from applying this update to the current one. */
    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target, current.zoom);
    }
}
