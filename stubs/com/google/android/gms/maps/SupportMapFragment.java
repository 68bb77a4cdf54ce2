/*
 * Stand-in for Google Play services' SupportMapFragment, as ItemDetailsActivity's map needs it.
 * There is no map renderer: the fragment shows a MapView placeholder, and getMapAsync hands its
 * map to the callback on the main thread.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext(), null);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Posts the callback at once, whether or not the fragment's view exists yet.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
