/*
 * Keeps the splash screen up for at least two seconds while the presenter checks the session, then
 * opens the main screen or the introduction and finishes the splash. onCreate records the start
 * time and starts the check. onSessionChecked, the presenter's callback, reposts itself through
 * the handler for the remaining time. onDestroy drops any pending repost.
 */
package com.dravelor.ui.view.lightcycle.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.ui.base.ActiveUserPresenter;
import com.dravelor.ui.contract.DialogContract;
import com.dravelor.ui.view.activity.IntroductionActivity;
import com.dravelor.ui.view.activity.MainActivity;
import com.dravelor.ui.view.activity.SplashActivity;

public class SplashCycle extends DefaultActivityLightCycle implements DialogContract.DialogView {

    private DialogContract.DialogPresenter presenter;
    private SplashActivity splashActivity;
    private long startTime;
    /**
     * The handler is bound to the looper of the thread that constructs this cycle.
     */
    private final Handler handler = new Handler();

    @Override
    public void onSessionChecked() {

        // Calculate time diff from start to now.
        long diff = System.currentTimeMillis() - startTime;

        // If diff is smaller than two seconds, wait some time before leaving the splash screen.
        if (diff < 2000) {
            // For example, if the check returns after 500 ms, this runs again 1500 ms later, and
            // by then diff is at least 2000, so it proceeds.
            handler.postDelayed(this::onSessionChecked, 2000 - diff);
            return;
        }

        Intent intent;
        if (presenter.isLoggedIn()) {
            // Continue into the app.
            intent = new Intent(splashActivity, MainActivity.class);
        } else {
            // Show intro.
            intent = new Intent(splashActivity, IntroductionActivity.class);
        }

        splashActivity.startActivity(intent);
        // Replaces the default activity transition with a cross-fade.
        splashActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        splashActivity.finish();
    }

    @Override
    public void onCreate(@NonNull Object activity, @Nullable Bundle savedInstanceState) {
        attach((SplashActivity) activity, savedInstanceState);
    }

    /**
     * startTime is set before checkSession, so the two-second minimum counts from attach.
     */
    public void attach(SplashActivity splashActivity, @Nullable Bundle savedInstanceState) {
        startTime = System.currentTimeMillis();
        this.splashActivity = splashActivity;
        presenter = new ActiveUserPresenter();
        presenter.attachView(this);
        presenter.checkSession();
    }

    @Override
    public void onDestroy(@NonNull Object activity) {
        // A splash left within the two seconds opens no other screen.
        handler.removeCallbacksAndMessages(null);
    }
}
