/*
 * Binds boughtHighlightCycle, lifted through LightCycles, as the only light cycle of
 * SelectBoughtHighlightActivity.
 */
package com.dravelor.ui.view.activity;

import com.soundcloud.lightcycle.LightCycles;

public final class SelectBoughtHighlightActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.SelectBoughtHighlightActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.boughtHighlightCycle));
    }
}
