package com.dravelor.ui.view.lightcycle.dialog;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;

/**
 * Opens the Play Services place picker. The picked place returns to the activity under request
 * code 110.
 */
public final class PlacePickerLauncher {

    public static final Companion Companion = new Companion(null);

    public void openPlacePicker(Activity activity) {
        Context context;
        String string;
        try {
            PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
            if (activity != null) {
                activity.startActivityForResult(intentBuilder.build(activity), 110);
            }
        } catch (GooglePlayServicesRepairableException e) {
            context = (Context) activity;
            string = "Es ist ein Fehler aufgetreten.";
            // A duration of 0 equals Toast.LENGTH_SHORT.
            Toast.makeText(context, string, 0).show();
            Crashlytics.logException(e);
        } catch (GooglePlayServicesNotAvailableException e2) {
            context = (Context) activity;
            string = "Es ist ein Fehler aufgetreten.";
            Toast.makeText(context, string, 0).show();
            Crashlytics.logException(e2);
        } catch (Exception e3) {
            context = (Context) activity;
            string = "Es ist ein unbekannter Fehler aufgetreten.";
            Toast.makeText(context, string, 0).show();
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
