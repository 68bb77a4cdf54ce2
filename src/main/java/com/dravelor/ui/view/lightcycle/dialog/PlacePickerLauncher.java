/*
 * Launches the Google Play services place picker for a result and turns any failure into a short
 * error toast plus a Crashlytics log entry. Companion carries no state or methods besides its
 * constructors.
 */
package com.dravelor.ui.view.lightcycle.dialog;

import android.app.Activity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;

public final class PlacePickerLauncher {

    public static final Companion Companion = new Companion(null);

    public void openPlacePicker(Activity activity) {
        try {
            PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
            if (activity != null) {
                // The picked place comes back to this activity's onActivityResult under request
                // code 110, so the handler there must check the same number. With a null activity
                // nothing is started.
                activity.startActivityForResult(intentBuilder.build(activity), 110);
            }
        } catch (GooglePlayServicesRepairableException e) {
            Toast.makeText(activity, "Es ist ein Fehler aufgetreten.", Toast.LENGTH_SHORT).show();
            Crashlytics.logException(e);
        } catch (GooglePlayServicesNotAvailableException e2) {
            Toast.makeText(activity, "Es ist ein Fehler aufgetreten.", Toast.LENGTH_SHORT).show();
            Crashlytics.logException(e2);
        } catch (Exception e3) {
            Toast.makeText(activity, "Es ist ein unbekannter Fehler aufgetreten.", Toast.LENGTH_SHORT).show();
            Crashlytics.logException(e3);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
