/*
 * Stand-in for Play services' GooglePlayServicesNotAvailableException: thrown with the
 * ConnectionResult code of a failed Play services check (the code is not kept).
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
    }
}
