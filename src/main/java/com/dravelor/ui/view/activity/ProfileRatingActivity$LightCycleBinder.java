/*
 * Binds a ProfileRatingActivity by passing its ratingCycle field, lifted by LightCycles, to the
 * activity's own bind method.
 */
package com.dravelor.ui.view.activity;

public final class ProfileRatingActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.ProfileRatingActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.ratingCycle));
    }
}
