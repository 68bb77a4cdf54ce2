package com.dravelor.ui.view.activity;

public final class BuyHighlightsActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.BuyHighlightsActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.highlightCycle));
    }
}
