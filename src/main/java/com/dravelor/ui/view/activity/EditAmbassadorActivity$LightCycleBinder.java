package com.dravelor.ui.view.activity;

public final class EditAmbassadorActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.EditAmbassadorActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.editCycle));
    }
}
