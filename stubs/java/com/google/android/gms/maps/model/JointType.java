/*
 * Stand-in for Google Maps' JointType: how the corners of a polyline or polygon outline are drawn.
 */
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int BEVEL = 1;

    private JointType() {
    }
}
