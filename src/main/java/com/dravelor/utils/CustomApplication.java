/*
 * Runs once at process start: it initializes Kinvey, re-applies the saved notification preference
 * for a logged-in user, and then initializes the Facebook SDK.
 */
package com.dravelor.utils;

import android.app.Application;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;
import com.dravelor.api.KinveyService;
import com.dravelor.utils.kinvey.KinveyManager;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Kinvey
        KinveyManager.getInstance().initialize(getApplicationContext());

        // If turned off, notifications are turned off
        if (KinveyService.getInstance().isLoggedIn()){
            // Mode 0 is MODE_PRIVATE; a missing SETTINGS_NOTIFICATIONS key counts as enabled.
            SharedPreferences settings = getSharedPreferences("Settings", 0);
            boolean value = settings.getBoolean("SETTINGS_NOTIFICATIONS", true);
            // The stored flag is passed as-is, so a false setting is sent again on every start.
            KinveyManager.getInstance().updatePushRegistration(this, value);
        }

        //initialize facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
