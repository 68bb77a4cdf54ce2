/*
 * Hosts the matching game's search settings screen, built from three light cycles that this
 * activity links together. The search cycle reports distance and mode changes through the listener
 * methods, which forward them to the location cycle. Place picker results under request code 110
 * go to the location cycle, and an unsuccessful 110 result shows an error toast. Only the save
 * button calls saveSettings, which flags the matching game for reload when any cycle reports a
 * change and then finishes. Back and up finish without saving.
 */
package com.dravelor.ui.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.matchinggame.MatchingGameCycle;
import com.dravelor.ui.view.lightcycle.search.CategoryFilterLightCycle;
import com.dravelor.ui.view.lightcycle.search.LocationSearchCycle;
import com.dravelor.ui.view.lightcycle.search.SearchSettingsLightCycle;
import com.dravelor.utils.prefs.OnboardingPrefs;

public class MatchingGameSearchSettingsActivity extends LightCycleAppCompatActivity<MatchingGameSearchSettingsActivity>
        implements SearchSettingsLightCycle.SearchSettingsListener {

    // light cycles
    SearchSettingsLightCycle searchCycle = new SearchSettingsLightCycle();
    /**
     * Like searchCycle, this field and filterCycle are package-private because the generated
     * binder reads them directly to lift them.
     */
    LocationSearchCycle locationCycle = new LocationSearchCycle();
    CategoryFilterLightCycle filterCycle = new CategoryFilterLightCycle();

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.layout_search_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This is the only path that records the change flags; leaving by back or up discards
        // them.
        findViewById(R.id.save_changes).setOnClickListener(view -> {
            saveSettings();
            finish();
        });
    }
    
    private void saveSettings() {
        // Any one of the three change signals is enough. When none is set nothing is written, so
        // an earlier reload flag is left as it was rather than reset to false.
        if(searchCycle.getChanged() || locationCycle.hasSelectedPlace() || filterCycle.getChanged()) {
            // changes have been made
            // mark the matching game for reload
            MatchingGameCycle.setNeedsReload(true);
            OnboardingPrefs prefManager = new OnboardingPrefs(this);
            prefManager.setSearchSettingsChanged(true);
        }
    }

    @Override
    public void onDistanceChanged(int newDistanceKm) {
        locationCycle.setRadiusKm(newDistanceKm);
    }

    @Override
    public void onModeChanged(boolean locationSearchActive) {
        locationCycle.setSearchActive(locationSearchActive);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outer switch is on the result code and the inner one on the request code. An OK
        // result acts only for 110, and any other request code, OK or not, is ignored; the one
        // exception is the toast for a failed 110.
        switch (resultCode) {
            case Activity.RESULT_OK:
            switch (requestCode) {
                // Google map place picker
                case 110:
                    Place place = PlacePicker.getPlace(this, data);
                    locationCycle.onPlaceSelected(place);

                    break;
            }
            break;

            default: // if not successful
                if (requestCode == 110)
                    Toast.makeText(getApplicationContext(), "Fehler beim Speichern deines Standorts.", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
