/*
 * Stand-in for Google Play services' OnMapReadyCallback, written from the project's callers.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
