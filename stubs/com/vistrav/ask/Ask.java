package com.vistrav.ask;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

/**
 * Stand-in for Ask (com.vistrav:ask), not served: asks the activity's user for the given
 * permissions through the activity's own permission request. The project sets no answer handlers.
 */
public class Ask {
    private static final int REQUEST_CODE = 0xA5C;
    private final Activity activity;
    private String[] permissions = new String[0];

    private Ask(Activity activity) {
        this.activity = activity;
    }

    public static Ask on(Activity activity) {
        return new Ask(activity);
    }

    public Ask forPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void go() {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
