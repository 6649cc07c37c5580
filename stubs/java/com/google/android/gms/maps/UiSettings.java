/*
 * Stand-in for Google Maps' UiSettings: the map's gesture and control switches, all on at first.
 * Only stored: no gestures or controls are drawn here.
 */
package com.google.android.gms.maps;

/**
 * Keeps five switches in plain fields that the getters and setters read and write; GoogleMap makes
 * the one instance through the package-private constructor.
 */
public final class UiSettings {
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        this.tiltGesturesEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
    }
}
