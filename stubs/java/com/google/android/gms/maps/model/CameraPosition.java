/*
 * Stand-in for Google Maps' CameraPosition: where the map camera looks (target) and how close
 * (zoom), built with CameraPosition.Builder.
 */
package com.google.android.gms.maps.model;

/**
 * Keeps only target and zoom, without the tilt and bearing of the library's class; equals and
 * hashCode compare both fields and need a non-null target.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraPosition)) return false;
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && Float.compare(zoom, other.zoom) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * target.hashCode() + Float.floatToIntBits(zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }

    public static final class Builder {
        private LatLng target = new LatLng(0.0, 0.0);
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
