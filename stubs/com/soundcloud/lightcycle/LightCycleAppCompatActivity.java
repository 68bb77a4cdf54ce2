/*
 * Stand-in for SoundCloud LightCycle's LightCycleAppCompatActivity, written from the project's
 * hosts and binders. onCreate sets the content view, binds the cycles through the host's
 * <host class>$LightCycleBinder and then passes each lifecycle call on to every bound cycle in
 * binding order.
 */
package com.soundcloud.lightcycle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public abstract class LightCycleAppCompatActivity<T extends LightCycleAppCompatActivity<T>> extends AppCompatActivity {

    private final List<DefaultActivityLightCycle<T>> lightCycles = new ArrayList<>();

    protected abstract void setActivityContentView();

    public void bind(DefaultActivityLightCycle<T> lightCycle) {
        lightCycles.add(lightCycle);
    }

    @SuppressWarnings("unchecked")
    private T host() {
        return (T) this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityContentView();
        LightCycles.bind(this);
        for (DefaultActivityLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onCreate(host(), savedInstanceState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (DefaultActivityLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onNewIntent(host(), intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (DefaultActivityLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onStart(host());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (DefaultActivityLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onResume(host());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        for (DefaultActivityLightCycle<T> lightCycle : lightCycles) {
            // Every bound cycle is asked, even after one returns true; the library's dispatcher
            // stops at the first cycle that handles the item, so later cycles never see it.
            handled |= lightCycle.onOptionsItemSelected(host(), item);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        for (DefaultActivityLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onPause(host());
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (DefaultActivityLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onStop(host());
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (DefaultActivityLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onSaveInstanceState(host(), outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (DefaultActivityLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onRestoreInstanceState(host(), savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        for (DefaultActivityLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onDestroy(host());
        }
        super.onDestroy();
    }
}
