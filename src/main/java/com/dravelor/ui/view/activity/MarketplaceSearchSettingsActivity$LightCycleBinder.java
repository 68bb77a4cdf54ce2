package com.dravelor.ui.view.activity;

public final class MarketplaceSearchSettingsActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.MarketplaceSearchSettingsActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.categoryCycle));
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.locationCycle));
    }
}
