package com.dravelor.ui.view.activity;

public final class AmbassadorAndForeignProfileActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.AmbassadorAndForeignProfileActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.ambassadorCycle));
    }
}
