package com.dravelor.ui.view.activity;

import com.soundcloud.lightcycle.LightCycles;

public final class MainActivity$LightCycleBinder {

    /**
     * tabsCycle is built in setActivityContentView, which runs before binding.
     */
    public static void bind(com.dravelor.ui.view.activity.MainActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.tabsCycle));
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.noInternetCycle));
    }
}
