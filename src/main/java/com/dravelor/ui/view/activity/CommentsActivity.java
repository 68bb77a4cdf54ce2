package com.dravelor.ui.view.activity;

import android.os.Bundle;

import com.dravelor.api.KinveyService;

/**
 * The own profile's ratings: the rating screen for the active user.
 */
public class CommentsActivity extends ProfileRatingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ratings cycle reads the user id from the extras in onCreate.
        getIntent().putExtra("USER_ID", KinveyService.getInstance().getActiveUserId());
        super.onCreate(savedInstanceState);
    }
}
