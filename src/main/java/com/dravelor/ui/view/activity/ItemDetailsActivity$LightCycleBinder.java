package com.dravelor.ui.view.activity;

public final class ItemDetailsActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.ItemDetailsActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.presenter));
    }
}
