package com.dravelor.ui.view.activity;

import android.content.Intent;

import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.ambassador.AmbassadorProfileCycle;

/**
 * Another user's profile (extra "foreignProfileUserId"), or without extras the own ambassador
 * profile.
 */
public class AmbassadorAndForeignProfileActivity extends LightCycleAppCompatActivity<AmbassadorAndForeignProfileActivity> {

    // Light Cycle OOP Magic
    AmbassadorProfileCycle ambassadorCycle = new AmbassadorProfileCycle();

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.activity_ambassador_and_foreign_profile);
    }

    /**
     * The editor answers with the saved ambassador values, which the profile then shows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EditAmbassadorActivity.RESULT_NO_DATA && resultCode == RESULT_OK) {
            ambassadorCycle.setAmbassadorInfo(data.getStringExtra("instagram"), data.getStringExtra("description"), data.getStringExtra("contact"));
        }
    }
}
