package com.dravelor.ui.view.activity;

import com.soundcloud.lightcycle.LightCycles;

public final class IntroductionActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.IntroductionActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.introductionCycle));
    }
}
