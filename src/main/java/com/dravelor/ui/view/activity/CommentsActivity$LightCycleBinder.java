package com.dravelor.ui.view.activity;

public final class CommentsActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.CommentsActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.ratingCycle));
    }
}
