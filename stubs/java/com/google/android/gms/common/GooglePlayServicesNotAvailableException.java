/*
 * Stand-in for Play services' GooglePlayServicesNotAvailableException: thrown with the
 * ConnectionResult code of a failed Play services check.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
