/*
 * Stand-in for SoundCloud LightCycle's DefaultSupportFragmentLightCycle, written from the
 * project's fragment cycle: every call does nothing until a cycle overrides it. No nullness
 * annotations, so Kotlin cycles may override with nullable or non-null parameters.
 */
package com.soundcloud.lightcycle;

import android.os.Bundle;
import android.view.View;

public class DefaultSupportFragmentLightCycle<T> {

    public void onCreate(T fragment, Bundle bundle) {
    }

    public void onViewCreated(T fragment, View view, Bundle savedInstanceState) {
    }

    public void onStart(T fragment) {
    }

    public void onResume(T fragment) {
    }

    public void onPause(T fragment) {
    }

    public void onStop(T fragment) {
    }

    public void onDestroyView(T fragment) {
    }

    public void onDestroy(T fragment) {
    }
}
