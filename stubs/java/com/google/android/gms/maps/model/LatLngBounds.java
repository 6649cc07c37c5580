/*
 * Stand-in for Google Maps' LatLngBounds: a rectangle given by its south-west and north-east
 * corners. As the callers expect, a south-west latitude above the north-east one is refused. A
 * south-west longitude east of the north-east one means the rectangle crosses the 180th meridian.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west > east) {
            east += 360.0;
        }
        // LatLng wraps the longitude back into [-180, 180)
        return new LatLng(lat, (west + east) / 2.0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
