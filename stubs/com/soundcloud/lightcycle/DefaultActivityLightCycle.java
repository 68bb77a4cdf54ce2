/*
 * Stand-in for SoundCloud LightCycle's DefaultActivityLightCycle, written from the project's
 * cycles: every call does nothing until a cycle overrides it. T is unbounded because raw cycles
 * override onCreate(Object, Bundle) and the like.
 */
package com.soundcloud.lightcycle;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class DefaultActivityLightCycle<T> {

    public void onCreate(T activity, Bundle bundle) {
    }

    public void onNewIntent(T activity, Intent intent) {
    }

    public void onStart(T activity) {
    }

    public void onResume(T activity) {
    }

    public boolean onOptionsItemSelected(T activity, MenuItem item) {
        return false;
    }

    public void onPause(T activity) {
    }

    public void onStop(T activity) {
    }

    public void onSaveInstanceState(T activity, Bundle bundle) {
    }

    public void onRestoreInstanceState(T activity, Bundle bundle) {
    }

    public void onDestroy(T activity) {
    }
}
