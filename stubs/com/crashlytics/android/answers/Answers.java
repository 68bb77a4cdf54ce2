/*
 * Stand-in for Crashlytics' Answers, written from the project's callers. Analytics is an outside
 * service: events go to logcat.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logSignUp(SignUpEvent event) {
        Log.i("Answers", "Logged " + event);
    }
}
