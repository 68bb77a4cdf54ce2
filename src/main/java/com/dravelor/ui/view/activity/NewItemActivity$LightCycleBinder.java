/*
 * Binds the activity's newItemCycle, lifted through LightCycles, as its single bound light cycle.
 */
package com.dravelor.ui.view.activity;

import com.soundcloud.lightcycle.LightCycles;

public final class NewItemActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.NewItemActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.newItemCycle));
    }
}
