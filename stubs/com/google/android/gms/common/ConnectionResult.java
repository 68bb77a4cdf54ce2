/*
 * Stand-in for Google Play services' ConnectionResult, written from the project's callers.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    /**
     * Only SUCCESS is defined here; the real class also carries the other status codes.
     */
    public static final int SUCCESS = 0;
}
