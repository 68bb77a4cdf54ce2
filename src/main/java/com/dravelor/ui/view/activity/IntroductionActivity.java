package com.dravelor.ui.view.activity;

import android.content.Context;
import android.content.Intent;

import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.introduction.IntroductionCycle;

/**
 * The way in for a logged-out user or a guest: login, sign-up, Facebook and "try it" are run by
 * introductionCycle.
 */
public class IntroductionActivity extends LightCycleAppCompatActivity<IntroductionActivity> {

    private static final String EXTRA_RETURN_ON_BACK_PRESS = "returnOnBackPress";

    // Light Cycle OOP Magic
    IntroductionCycle introductionCycle = new IntroductionCycle();

    private final Collage collage = new Collage();

    /**
     * returnOnBackPress is true when a screen of the app sends a guest here, so the guest can go
     * back to it.
     */
    public static void start(Context context, boolean returnOnBackPress) {
        Intent intent = new Intent(context, IntroductionActivity.class);
        intent.putExtra(EXTRA_RETURN_ON_BACK_PRESS, returnOnBackPress);
        context.startActivity(intent);
    }

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.activity_introduction);
    }

    public Collage getCollage() {
        return collage;
    }

    public boolean isReturnOnBackPress() {
        return getIntent().getBooleanExtra(EXTRA_RETURN_ON_BACK_PRESS, false);
    }

    /**
     * The Facebook login answers through this activity's result, which only the callback manager
     * can read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        introductionCycle.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The background behind the buttons. The layout draws it as a plain colour, so there is no
     * animation to reset before a dialog opens.
     */
    public static class Collage {
        public void reset() {
        }
    }
}
