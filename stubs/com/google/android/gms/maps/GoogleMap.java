/*
 * Stand-in for Google Play services' GoogleMap, written from the project's callers. There is no
 * map renderer: the map keeps the camera, markers, circles and style it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<CircleOptions> circles = new ArrayList<>();
    private CameraUpdate camera;
    private MapStyleOptions style;
    private OnMapClickListener onMapClickListener;

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
    }

    public void addCircle(CircleOptions circle) {
        circles.add(circle);
    }

    public void animateCamera(CameraUpdate update) {
        // Stored at once; unlike the real map, nothing animates or draws.
        camera = update;
    }

    public void setMapStyle(MapStyleOptions style) {
        this.style = style;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        // Never called, as this map takes no taps.
        onMapClickListener = listener;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
}
