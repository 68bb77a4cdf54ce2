/*
 * Shows the splash layout with its logo fading in, alongside a bound SplashCycle. KinveyManager is
 * initialized with the application context before the base onCreate runs, and Crashlytics is
 * started through Fabric after it.
 */
package com.dravelor.ui.view.activity;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.splash.SplashCycle;
import com.dravelor.utils.kinvey.KinveyManager;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends LightCycleAppCompatActivity<SplashActivity> {

    // Light Cycle OOP Magic
    SplashCycle splashCycle = new SplashCycle();

	@BindView(R.id.splash_logo)
	ImageView splashLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate so that whatever the base onCreate starts, including the
        // bound cycle, finds the manager initialized.
        KinveyManager.getInstance().initialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
    }

	@Override
	protected void setActivityContentView() {
		setContentView(R.layout.activity_splash);
		// Binding must follow setContentView so splashLogo can be found; otherwise it stays null
		// and startAnimation would fail.
		ButterKnife.bind(this);

		Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		// Overrides the platform fade-in's duration with 1000 milliseconds.
		animation.setDuration(1000);
		splashLogo.startAnimation(animation);
	}

}
