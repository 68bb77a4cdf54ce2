/*
 * onCreate reads the saved search location and the user's home location, and wires the location
 * row to open the place picker. onStart shows whichever of the two exists as a geocoded street and
 * city. A place chosen in the picker reaches onPlaceSelected, which shows a short form of its
 * address and stages its coordinates in a pending preferences edit that only commitChanges writes.
 * onResume and onPause connect and disconnect a GoogleApiClient for the Places APIs, auto-managed
 * by the activity.
 */
package com.dravelor.ui.view.lightcycle.marketplace;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.view.activity.MarketplaceSearchSettingsActivity;
import com.dravelor.ui.view.lightcycle.dialog.PlacePickerLauncher;
import com.dravelor.utils.location.Geocoder;

/**
 * Shows and edits the marketplace search location. A picked location is saved as string latitude
 * and longitude in "MarketplaceSettings"; otherwise the user's home location is shown.
 */
public class MarketplaceLocationLightCycle extends DefaultActivityLightCycle<MarketplaceSearchSettingsActivity> {

    private Activity activity;
    /**
     * Null unless setUp finds a saved pair or a place is picked.
     */
    private LatLng selectedLocation;
    /**
     * Built from the API service's stored location, read as latitude then longitude. It is null if
     * the service has none.
     */
    private LatLng defaultLocation;
    private Geocoder geocoder;
    private SharedPreferences preferences;
    private TextView locationText;
    /**
     * The last text put into locationText, reused by refreshLocationText.
     */
    private String locationName;
    private ApiService apiService = KinveyService.getInstance();
    /**
     * Holds the staged coordinates until commitChanges applies them.
     */
    private SharedPreferences.Editor editor;
    /**
     * Becomes true after any pick, even of the same place, and is reported by commitChanges.
     */
    private boolean locationChanged = false;
    private GoogleApiClient apiClient;

    private void openLocationPicker(Activity activity) {
        // A new launcher is created per click, since the launcher keeps no state.
        PlacePickerLauncher placePicker = new PlacePickerLauncher();
        placePicker.openPlacePicker(activity);
    }

    private void showLocation(LatLng location) {
        // Makes two geocoder lookups. If either returns null, the placeholder text is shown
        // instead of a partial address.
        String city = geocoder.getCity(location.latitude, location.longitude);
        String street = geocoder.getStreet(location.latitude, location.longitude);
        if (city == null || street == null) {
            locationName = "Kein Standort angegeben";
        } else {
            // Street first, then city, separated by one space.
            locationName = street + " " + city;
        }
        locationText.setText(locationName);
    }

    private void refreshLocationText() {
        if (locationName != null) {
            locationText.setText(locationName);
        }
    }


    public void onPlaceSelected(Place place) {
        CharSequence addressSubstitute = place.getAddress();
        locationName = null;
        String address = "";
        if (addressSubstitute == null || TextUtils.isEmpty(addressSubstitute.toString())) {
            locationName = "Unbekannt";
        } else {
            // Example: "Street 1, 12345 City, Country" splits into 3 parts and shows " 12345 City"
            // with its leading space. Any other part count shows the first part.
            String[] splitted = addressSubstitute.toString().split(",");
            if (splitted.length == 3) {
                address = splitted[1];
            } else {
                address = splitted[0];
            }

            locationName = address;
        }
        refreshLocationText();
        // The coordinates come from the place, not from the geocoder, and are staged as decimal
        // strings through String.valueOf.
        selectedLocation = place.getLatLng();
        locationChanged = true;
        editor.putString("MARKETPLACE_SEARCH_LOCATION_LAT", String.valueOf(selectedLocation.latitude));
        editor.putString("MARKETPLACE_SEARCH_LOCATION_LNG", String.valueOf(selectedLocation.longitude));
    }


    /**
     * Needs setUp to have run, since the builder and the toast use the stored activity, which must
     * be a FragmentActivity for enableAutoManage.
     */
    public void connectClient(MarketplaceSearchSettingsActivity activity) {
        super.onResume(activity);
        // The first resume builds an auto-managed client with client id 0. Later resumes call
        // connect() because disconnectClient stops the auto-management.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this.activity)
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .enableAutoManage((FragmentActivity) this.activity, 0, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Toast.makeText(MarketplaceLocationLightCycle.this.activity, "Verbindung zu Google Diensten konnte nicht hergestellt werden", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .build();
        } else {
            apiClient.connect();
        }
    }

    public void setUp(MarketplaceSearchSettingsActivity activity, Bundle bundle) {
        this.activity = activity;
        this.geocoder = new Geocoder(this.activity);
        this.preferences = this.activity.getSharedPreferences("MarketplaceSettings", Context.MODE_PRIVATE);
        editor = preferences.edit();
        String saved_lat = preferences.getString("MARKETPLACE_SEARCH_LOCATION_LAT", "0");
        String saved_lng = preferences.getString("MARKETPLACE_SEARCH_LOCATION_LNG", "0");

        // The "0" defaults make a missing pair parse to 0.0. A saved non-numeric string would make
        // Double.valueOf throw NumberFormatException.
        double dLat = Double.valueOf(saved_lat);
        double dLng = Double.valueOf(saved_lng);

        // Both values being zero counts as nothing saved, so a location at exactly 0,0 is treated
        // as unset.
        if (dLat != 0 || dLng != 0) {
            selectedLocation = new LatLng(dLat, dLng);
        }
        double[] loc = apiService.getLocation();
        if (loc != null) {
            defaultLocation = new LatLng(loc[0], loc[1]);
        }

        this.locationText = this.activity.findViewById(R.id.marketplace_settings_location_text);

        // The picker's result is not handled here. It reaches the activity with request code 110.
        this.activity.findViewById(R.id.marketplace_settings_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationPicker(MarketplaceLocationLightCycle.this.activity);
            }
        });

    }

    public boolean commitChanges() {
        // Writes the staged coordinates asynchronously and returns whether a place was picked
        // since setUp.
        editor.apply();
        return locationChanged;
    }

    public void disconnectClient(MarketplaceSearchSettingsActivity activity) {
        super.onPause(activity);

        // Only a connected client is detached. After stopAutoManage, the next connectClient has to
        // call connect itself.
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.stopAutoManage(activity);
            apiClient.disconnect();
        }
    }

    public void startLocation(MarketplaceSearchSettingsActivity activity) {
        super.onStart(activity);

        // A saved or picked location takes precedence over the home location. With neither,
        // the text is left unchanged.
        if (selectedLocation != null) {
            showLocation(selectedLocation);
        } else if (defaultLocation != null) {
            showLocation(defaultLocation);
        }
    }


    public void stopLocation(MarketplaceSearchSettingsActivity activity) {
        // Only forwards to super. The client is handled in onPause.
        super.onStop(activity);

    }

    @Override
    public void onCreate(MarketplaceSearchSettingsActivity activity, Bundle bundle) {
        setUp(activity, bundle);
    }

    @Override
    public void onPause(MarketplaceSearchSettingsActivity activity) {
        disconnectClient(activity);
    }

    @Override
    public void onResume(MarketplaceSearchSettingsActivity activity) {
        connectClient(activity);
    }

    @Override
    public void onStart(MarketplaceSearchSettingsActivity activity) {
        startLocation(activity);
    }

    @Override
    public void onStop(MarketplaceSearchSettingsActivity activity) {
        stopLocation(activity);
    }
}
