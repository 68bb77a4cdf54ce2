/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException, written from the
 * project's callers.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
