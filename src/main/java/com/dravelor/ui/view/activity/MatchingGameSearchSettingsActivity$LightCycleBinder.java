/*
 * Binds the activity's three light cycle fields to it: searchCycle, locationCycle and filterCycle
 * are each lifted through LightCycles and passed to the activity's bind method.
 */
package com.dravelor.ui.view.activity;

import com.soundcloud.lightcycle.LightCycles;

public final class MatchingGameSearchSettingsActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.MatchingGameSearchSettingsActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.searchCycle));
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.locationCycle));
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.filterCycle));
    }
}
