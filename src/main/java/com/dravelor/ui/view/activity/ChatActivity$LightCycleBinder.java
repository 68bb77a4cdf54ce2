package com.dravelor.ui.view.activity;

public final class ChatActivity$LightCycleBinder {

    public static void bind(com.dravelor.ui.view.activity.ChatActivity target) {
        target.bind(com.soundcloud.lightcycle.LightCycles.lift(target.chatCycle));
    }
}
