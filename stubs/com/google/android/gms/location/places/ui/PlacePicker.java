/*
 * Stand-in for Google Play services' PlacePicker, written from the project's callers. The picker
 * is an outside screen: the intent carries the action PICK_PLACE, and whoever answers it returns
 * the place as extras of the result intent: "address" (String, e.g. "Name, Street 1, 12345 City"),
 * "latitude" and "longitude" (double).
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    public static Place getPlace(Context context, Intent intent) {
        final String address = intent.getStringExtra("address");
        // A missing latitude or longitude gives 0 here, where the real method reads the Place that
        // the picker put into the intent.
        final LatLng latLng = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
        return new Place() {
            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Ignores the activity and never throws here.
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }
}
