/*
 * Stand-in for Crashlytics' SignUpEvent, written from the project's callers.
 */
package com.crashlytics.android.answers;

public class SignUpEvent {

    private String method;
    private boolean success;

    public SignUpEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "SignUpEvent{method=" + method + ", success=" + success + "}";
    }
}
