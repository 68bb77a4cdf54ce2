/*
 * Search-location part of the match-game settings screen. initViews reads the stored search
 * location and the device location, finds the views and creates the MapView; connectMap, on each
 * resume, connects the Google Places client and fetches the map, whose readiness triggers the
 * first updateMap. updateMap redraws from shared state (searchActive, radiusKm, homeLatLng,
 * currentLatLng and the cached locationName), so every setter and onPlaceSelected end by calling
 * it. Picking a place writes its coordinates to MatchGameSettingsPrefs, and start, stop, pause,
 * resume and destroy are forwarded to the MapView, which therefore must be created in onCreate
 * first.
 */
package com.dravelor.ui.view.lightcycle.search;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.view.activity.MatchingGameSearchSettingsActivity;
import com.dravelor.ui.view.lightcycle.dialog.PlacePickerLauncher;
import com.dravelor.utils.location.Geocoder;
import com.dravelor.utils.prefs.MatchGameSettingsPrefs;

/**
 * Lightcycle that keeps the search-settings map, the location label and the stored search location
 * in step. Every lifecycle override but onDestroy casts its argument to
 * MatchingGameSearchSettingsActivity, so another host causes a ClassCastException.
 */
public class LocationSearchCycle extends DefaultActivityLightCycle {

    private GoogleApiClient apiClient;
    private Activity activity;

    /**
     * Read once, in initViews, for the device location.
     */
    private ApiService apiService = KinveyService.getInstance();
    private GoogleMap map;
    private MapView mapView;

    /**
     * homeLatLng is the stored or picked search location and wins over currentLatLng, the location
     * reported by apiService, whenever updateMap picks a center.
     */
    private LatLng currentLatLng;
    private LatLng homeLatLng;
    /**
     * Cached label: updateMap geocodes only while it is null, and onPlaceSelected fills it from
     * the place address instead.
     */
    private String locationName;

    private TextView locationText;
    private ImageView locationImage;

    /**
     * Radius in kilometres, 0 until setRadiusKm runs; the map uses it times 1000 as metres.
     */
    private int radiusKm;
    private boolean searchActive;
    private MatchGameSettingsPrefs preferences;

    private Geocoder geocoder;

    /**
     * Whether the user has already selected a place.
     */
    private boolean hasSelectedPlace = false;

    // Square bounds whose corners lie radius * sqrt(2) away from the center
    private LatLngBounds boundsAround(LatLng center, double radius) {
        // Heading 225 points south-west and 45 north-east, the corner order LatLngBounds expects.
        // Moving r times sqrt(2) along a diagonal shifts about r north or south and r east or
        // west, so for r = 10 000 m the square's edges lie about 10 km from the center.
        LatLng latLng1 = SphericalUtil.computeOffset(center, Math.sqrt(2.0d) * radius, 225.0d);
        LatLng latLng2 = SphericalUtil.computeOffset(center, Math.sqrt(2.0d) * radius, 45.0d);
        return new LatLngBounds(latLng1, latLng2);
    }

    private void openLocationPicker(Activity activity) {
        new PlacePickerLauncher().openPlacePicker(activity);
    }

    private void updateLocationName(LatLng location) {
        String address = geocoder.getStreet(location.latitude, location.longitude);
        String city = geocoder.getCity(location.latitude, location.longitude);

        // Both parts must resolve; if either lookup returns null the fixed fallback label is
        // shown.
        if (address != null && city != null) {
            locationName = city + " " + address;
        } else {
            locationName = "Unbekannt";
        }

        locationText.setText(locationName);
    }

    private int dpToPx(int sizeInDp) {
        // A screen with a density of 2.0 (320 dpi) turns 8 dp into 16 px.
        float scale = activity.getResources()
                .getDisplayMetrics()
                .density;
        // Math.round rounds half up: 8 dp at density 1.3125 is 10.5, giving 11 px.
        return Math.round(sizeInDp * scale);
    }

    private void showLocationName() {
        // A null name leaves the label text as it was.
        if (locationName != null) {
            locationText.setText(locationName);
        }
    }

    private void updateMap() {
        // Nothing is drawn until onMapReady has stored the map.
        if (map == null) return;

        // Clear the map
        map.clear();

        CameraUpdate newCamPos;

        // map.clear removes the previous marker and circle, so each call draws at most one of
        // each. The branches choose the center: the search location if set, else the device
        // location, and only while search is active; otherwise the camera goes to a fixed overview
        // with nothing drawn.
        if (searchActive && homeLatLng != null) {

            if (locationName == null) updateLocationName(homeLatLng);

            // Add marker
            MarkerOptions marker = new MarkerOptions();
            marker.position(homeLatLng);
            map.addMarker(marker);

            // Add circle
            CircleOptions circle = new CircleOptions();
            circle.center(homeLatLng);
            // Metres from kilometres in int arithmetic, e.g. 25 km gives a 25 000 m circle; the
            // bounds below use the same radius, so the whole circle fits in view.
            circle.radius(radiusKm * 1000);
            // Alpha 50 of 255 keeps the blue fill mostly transparent.
            circle.fillColor(Color.argb(50, 50, 50, 255));
            circle.strokeWidth(0);
            map.addCircle(circle);

            // Move the camera
            // The map may not be laid out yet (or just shown again), so the bounds are fitted to its
            // size as laid out: the screen's width and its layout height.
            newCamPos = CameraUpdateFactory.newLatLngBounds(boundsAround(homeLatLng, radiusKm * 1000),
                    activity.getResources().getDisplayMetrics().widthPixels, mapView.getLayoutParams().height, dpToPx(8));
            map.animateCamera(newCamPos);
        } else if (searchActive && currentLatLng != null) {

            if (locationName == null) updateLocationName(currentLatLng);

            // Add marker
            MarkerOptions marker = new MarkerOptions();
            marker.position(currentLatLng);
            map.addMarker(marker);

            // Add circle
            CircleOptions circle = new CircleOptions();
            circle.center(currentLatLng);
            circle.radius(radiusKm * 1000);
            circle.fillColor(Color.argb(50, 50, 50, 255));
            circle.strokeWidth(0);
            map.addCircle(circle);

            // Move the camera
            newCamPos = CameraUpdateFactory.newLatLngBounds(boundsAround(currentLatLng, radiusKm * 1000),
                    activity.getResources().getDisplayMetrics().widthPixels, mapView.getLayoutParams().height, dpToPx(8));
            map.animateCamera(newCamPos);
        } else {

            // The label is still filled when search is off, preferring the search location over
            // the device location.
            if (locationName == null) {
                if (homeLatLng != null) {
                    updateLocationName(homeLatLng);
                } else if (currentLatLng != null) {
                    updateLocationName(currentLatLng);
                }
            }

            // center map on germany
            final CameraPosition Germany = CameraPosition.builder().target(
                    new LatLng(51.0834196, 10.4234469)).zoom(6).bearing(0).tilt(0)
                    .build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(Germany));
        }
    }

    public void setRadiusKm(int radiusKm) {
        // Each radius change redraws the circle and moves the camera at once.
        this.radiusKm = radiusKm;
        updateMap();
    }

    public void onPlaceSelected(Place place) {
        CharSequence address = place.getAddress();
        locationName = null;
        // Three comma parts keep the middle one and any other count keeps the first; e.g. Street
        // 1, 12345 Town, Country yields " 12345 Town" with its leading space, and an address with
        // no comma is used whole.
        if (address == null || TextUtils.isEmpty(address.toString())) {
            locationName = "Unbekannt";
        } else {
            String[] split = address.toString().split(",");
            if (split.length == 3) {
                locationName = split[1];
            } else {
                locationName = split[0];
            }
        }

        showLocationName();
        // The picked point becomes the search location, is stored as text in the prefs and marks
        // hasSelectedPlace; it shows on the map only while search is active.
        homeLatLng = place.getLatLng();

        hasSelectedPlace = true;
        preferences.setSearchLocationLat(String.valueOf(homeLatLng.latitude));
        preferences.setSearchLocationLng(String.valueOf(homeLatLng.longitude));

        updateMap();
    }

    public void connectMap(MatchingGameSearchSettingsActivity activity) {
        // Runs as the lightcycle's onResume: forwards the resume to the superclass and the MapView
        // before connecting.
        super.onResume(activity);
        Log.d("myTag", "onResume");
        mapView.onResume();

        // The first resume builds a client auto-managed by the FragmentActivity host with client
        // id 0, which connects it itself; later resumes reconnect the existing client with
        // connect.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this.activity)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .enableAutoManage((FragmentActivity) this.activity, 0, new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    Toast.makeText(LocationSearchCycle.this.activity, "Verbindung zu Google Diensten konnte nicht hergestellt werden", Toast.LENGTH_SHORT).show();
                }
                })
            .build();
        } else {
            apiClient.connect();
        }

        // The map is requested on every resume; onMapReady restyles it, redraws from current state
        // and makes any tap on the map open the place picker.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(LocationSearchCycle.this.activity, R.raw.mapdesign));

                updateMap();

                if (map != null) {

                    GoogleMap.OnMapClickListener listener;

                    listener = new GoogleMap.OnMapClickListener() {

                        @Override
                        public void onMapClick(LatLng point) {
                            openLocationPicker(LocationSearchCycle.this.activity);
                        }
                    };
                    googleMap.setOnMapClickListener(listener);
                }
            }
        });
    }

    /**
     * Called from onCreate and must run before every other method here, since it sets activity,
     * geocoder, preferences and mapView.
     */
    public void initViews(MatchingGameSearchSettingsActivity activity, Bundle savedInstanceState) {

        this.activity = activity;
        this.geocoder = new Geocoder(this.activity);
        preferences = new MatchGameSettingsPrefs(activity);

        String searchLocationLat = preferences.getSearchLocationLat();
        String searchLocationLng = preferences.getSearchLocationLng();
        // Stored coordinates are strings; a non-numeric value makes Double.valueOf throw
        // NumberFormatException, and a missing one counts as 0.
        double latitude = searchLocationLat !=null ? Double.valueOf(searchLocationLat) : 0;
        double longitude = searchLocationLng !=null ? Double.valueOf(searchLocationLng) : 0;

        // 0 on both axes is read as no stored location, so a search location at exactly 0,0 is
        // never restored.
        if (latitude != 0 || longitude != 0) {
            homeLatLng = new LatLng(latitude, longitude);
        }

        double[] location = this.apiService.getLocation();
        if (location != null) {
            // The array is read as latitude at index 0 and longitude at index 1.
            currentLatLng = new LatLng(location[0], location[1]);
        }

        locationText = (TextView)this.activity.findViewById(R.id.search_settings_location_text);
        locationImage = (ImageView)this.activity.findViewById(R.id.search_settings_location_imageview);

        int color = Color.parseColor("#56C9CC");
        locationImage.setColorFilter(color);

        // MapsInitializer runs before the MapView is set up so factories such as
        // CameraUpdateFactory are ready.
        MapsInitializer.initialize(this.activity);

        mapView = (MapView) this.activity.findViewById(R.id.search_settings_map);
        // The MapView gets savedInstanceState here and each later lifecycle call by hand, as a
        // MapView requires.
        mapView.onCreate(savedInstanceState);

        View onClickView = this.activity.findViewById(R.id.search_settings_location);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationPicker(LocationSearchCycle.this.activity);
            }
        };
        onClickView.setOnClickListener(listener);
        // Both the location row and the MapView itself open the place picker.
        mapView.setOnClickListener(listener);
    }

    public void setSearchActive(boolean active) {
        this.searchActive = active;
        updateMap();
    }

    public boolean hasSelectedPlace() {
        return hasSelectedPlace;
    }

    public void disconnectClient(MatchingGameSearchSettingsActivity activity) {
        // Runs as onPause: the client stops auto-management and disconnects only if it is
        // connected.
        super.onPause(activity);
        mapView.onPause();
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.stopAutoManage(activity);
            apiClient.disconnect();
        }
    }

    @Override
    public void onCreate(Object activity, Bundle savedInstanceState) {
        initViews((MatchingGameSearchSettingsActivity) activity, savedInstanceState);
    }

    @Override
    public void onPause(Object activity) {
        disconnectClient((MatchingGameSearchSettingsActivity) activity);
    }

    @Override
    public void onResume(Object activity) {
        connectMap((MatchingGameSearchSettingsActivity) activity);
    }

    /**
     * Passes through to the superclass and the map view.
     */
    public void startMapView(MatchingGameSearchSettingsActivity activity) {
        super.onStart(activity);
        mapView.onStart();
    }

    public void stopMapView(MatchingGameSearchSettingsActivity activity) {
        super.onStop(activity);
        mapView.onStop();
    }

    @Override
    public void onStart(Object activity) {
        startMapView((MatchingGameSearchSettingsActivity) activity);
    }

    @Override
    public void onStop(Object activity) {
        stopMapView((MatchingGameSearchSettingsActivity) activity);
    }

    @Override
    public void onDestroy(Object activity) {
        // Relies on mapView set in initViews; a cycle whose onCreate never ran throws
        // NullPointerException here.
        mapView.onDestroy();
    }
}
