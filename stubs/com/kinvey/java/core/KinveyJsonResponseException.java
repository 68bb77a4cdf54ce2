package com.kinvey.java.core;

import java.io.IOException;

/**
 * Stand-in for the Kinvey client library: the error the in-process backend (com.kinvey.android.Backend)
 * reports for a refused request, with the details the callers log.
 */
public class KinveyJsonResponseException extends IOException {

    private final KinveyJsonError details;

    public KinveyJsonResponseException(String error, String description) {
        super(error + ": " + description);
        details = new KinveyJsonError(error, description);
    }

    public KinveyJsonError getDetails() {
        return details;
    }
}
