/*
 * Stand-in for Play services' GoogleApiAvailability: the stand-ins are always there, so the check
 * always answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
