/*
 * Shows one user's ratings on the profile rating screen. When the host activity is created, the
 * user id is read from the launching intent's USER_ID extra and the ratings for that user are
 * fetched through the API service. On success, a ListView backed by a MatchRatingAdapter is
 * appended to the ratings_layout container. A failure is only logged, and a null result leaves the
 * screen unchanged.
 */
package com.dravelor.ui.view.lightcycle.rating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;

import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Rating;
import com.dravelor.ui.view.activity.ProfileRatingActivity;
import com.dravelor.ui.view.adapter.MatchRatingAdapter;

import java.util.List;

public class RatingLightCycle extends DefaultActivityLightCycle {

    private Activity activity;
    private String userId;
    /**
     * The service instance comes from KinveyService.getInstance() when this object is constructed.
     */
    private ApiService api = KinveyService.getInstance();

    /**
     * setup must set activity and userId before this runs. Each successful response adds a new
     * ListView, so two calls would stack two lists.
     */
    private void loadRatings() {
        api.fetchRatings(userId, new ApiService.RatingListCallback() {
            @Override
            public void onFailure(Throwable e) {
                Log.d("ProfileRatingCycle", "failed " + e.getMessage());
            }

            @Override
            public void onSuccess(List<Rating> result) {
                if (result == null) {
                    return;
                }
                MatchRatingAdapter adapter = new MatchRatingAdapter(activity, result);
                ListView ratingList = new ListView(activity);
                ratingList.setAdapter(adapter);
                ((ViewGroup) activity.findViewById(R.id.ratings_layout)).addView(ratingList);
            }
        });
    }

    /**
     * Expects the launching intent to carry extras holding a USER_ID string. savedInstanceState is
     * accepted but not read.
     */
    public void setup(ProfileRatingActivity ratingActivity, Bundle savedInstanceState){
        activity = ratingActivity;
        Intent intent = ratingActivity.getIntent();
        Bundle extras = intent.getExtras();
        userId = extras.getString("USER_ID");
        loadRatings();
    }

    @Override
    public void onCreate(Object host, Bundle savedInstanceState) {
        // The host must be a ProfileRatingActivity, or the cast throws ClassCastException.
        setup((ProfileRatingActivity) host, savedInstanceState);
    }
}
