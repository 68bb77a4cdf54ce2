/*
 * Binds splashCycle, lifted through LightCycles, as the only light cycle of the splash activity.
 */
package com.dravelor.ui.view.activity;

import com.soundcloud.lightcycle.LightCycles;

public final class SplashActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.SplashActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.splashCycle));
    }
}
