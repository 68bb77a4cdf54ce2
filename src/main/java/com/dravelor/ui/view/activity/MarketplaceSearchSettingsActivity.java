package com.dravelor.ui.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.marketplace.MarketplaceCategoryLightCycle;
import com.dravelor.ui.view.lightcycle.marketplace.MarketplaceFragmentCycle;
import com.dravelor.ui.view.lightcycle.marketplace.MarketplaceLocationLightCycle;

/**
 * Settings screen for the marketplace search: search text, place and categories, all kept in
 * "MarketplaceSettings" and written only when saved.
 */
public class MarketplaceSearchSettingsActivity extends LightCycleAppCompatActivity<MarketplaceSearchSettingsActivity> {

    // light cycles
    MarketplaceCategoryLightCycle categoryCycle = new MarketplaceCategoryLightCycle();
    MarketplaceLocationLightCycle locationCycle = new MarketplaceLocationLightCycle();

    private EditText queryField;

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.activity_marketplace_search_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        queryField = (EditText) findViewById(R.id.marketplace_settings_search_query);
        queryField.setText(getSharedPreferences("MarketplaceSettings", Context.MODE_PRIVATE).getString("MARKETPLACE_SEARCH_QUERY", null));

        // Back and home finish without saving.
        findViewById(R.id.save_changes).setOnClickListener(view -> {
            saveSettings();
            finish();
        });
    }

    private void saveSettings() {
        // Both cycles apply their own edits, so neither call may be skipped.
        boolean categoriesChanged = categoryCycle.commitChanges();
        boolean locationChanged = locationCycle.commitChanges();

        SharedPreferences preferences = getSharedPreferences("MarketplaceSettings", Context.MODE_PRIVATE);
        String query = queryField.getText().toString().trim();
        boolean queryChanged = !query.equals(preferences.getString("MARKETPLACE_SEARCH_QUERY", ""));
        if (query.isEmpty()) {
            preferences.edit().remove("MARKETPLACE_SEARCH_QUERY").apply();
        } else {
            preferences.edit().putString("MARKETPLACE_SEARCH_QUERY", query).apply();
        }

        if (categoriesChanged || locationChanged || queryChanged) {
            MarketplaceFragmentCycle.setReloadNeeded(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google map place picker
        if (requestCode == 110) {
            if (resultCode == Activity.RESULT_OK) {
                locationCycle.onPlaceSelected(PlacePicker.getPlace(this, data));
            } else {
                Toast.makeText(getApplicationContext(), "Fehler beim Speichern deines Standorts.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
