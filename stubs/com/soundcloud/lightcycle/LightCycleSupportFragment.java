/*
 * Stand-in for SoundCloud LightCycle's LightCycleSupportFragment, written from the project's
 * fragments. onCreate binds the cycles through the fragment's <fragment class>$LightCycleBinder
 * (none in the project yet) and each lifecycle call is then passed on to every bound cycle in
 * binding order.
 */
package com.soundcloud.lightcycle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class LightCycleSupportFragment<T extends LightCycleSupportFragment<T>> extends Fragment {

    private final List<DefaultSupportFragmentLightCycle<T>> lightCycles = new ArrayList<>();

    public void bind(DefaultSupportFragmentLightCycle<T> lightCycle) {
        lightCycles.add(lightCycle);
    }

    @SuppressWarnings("unchecked")
    private T host() {
        return (T) this;
    }

    /**
     * The library binds the cycles in onAttach and also forwards attach, detach and saved-state
     * calls; this stub binds here in onCreate and forwards none of those.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LightCycles.bind(this);
        for (DefaultSupportFragmentLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onCreate(host(), savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (DefaultSupportFragmentLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onViewCreated(host(), view, savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        for (DefaultSupportFragmentLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onStart(host());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (DefaultSupportFragmentLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onResume(host());
        }
    }

    @Override
    public void onPause() {
        for (DefaultSupportFragmentLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onPause(host());
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        for (DefaultSupportFragmentLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onStop(host());
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        for (DefaultSupportFragmentLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onDestroyView(host());
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        for (DefaultSupportFragmentLightCycle<T> lightCycle : lightCycles) {
            lightCycle.onDestroy(host());
        }
        super.onDestroy();
    }
}
