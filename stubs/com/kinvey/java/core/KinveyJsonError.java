package com.kinvey.java.core;

/**
 * Stand-in for the Kinvey client library: the details of a refused request, which
 * KinveyJsonResponseException.getDetails gives and the callers log.
 */
public class KinveyJsonError {
    private final String error;
    private final String description;

    KinveyJsonError(String error, String description) {
        this.error = error;
        this.description = description;
    }

    public String getError() {
        return error;
    }

    public String getDescription() {
        return description;
    }

    public String getDebug() {
        return "";
    }
}
