/*
 * Stand-in for Google Play services' LatLng, written from the project's callers: a point in
 * degrees, latitude clamped to [-90, 90] and longitude wrapped into [-180, 180).
 */
package com.google.android.gms.maps.model;

/**
 * Compared by identity here; the real LatLng compares by value.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0d, Math.min(90.0d, latitude));
        this.longitude = -180.0d <= longitude && longitude < 180.0d
                ? longitude : ((longitude - 180.0d) % 360.0d + 360.0d) % 360.0d - 180.0d;
    }
}
