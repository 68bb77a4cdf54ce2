/*
 * Shows a user's ratings screen: the activity only sets its layout, while the RatingLightCycle in
 * ratingCycle is handed to bind by ProfileRatingActivity$LightCycleBinder and runs along with the
 * activity.
 */
package com.dravelor.ui.view.activity;

import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.rating.RatingLightCycle;

/**
 * The ratings of the user whose id is in the "USER_ID" extra.
 */
public class ProfileRatingActivity extends LightCycleAppCompatActivity<ProfileRatingActivity> {

    // Light Cycle OOP Magic
    RatingLightCycle ratingCycle = new RatingLightCycle();

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.activity_profile_rating);
    }
}
