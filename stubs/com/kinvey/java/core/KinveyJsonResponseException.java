package com.kinvey.java.core;

import java.io.IOException;

/**
 * Stand-in for the Kinvey client library: the error the in-process backend (com.kinvey.android.Backend)
 * reports for a refused request, with the details the callers log.
 */
public class KinveyJsonResponseException extends IOException {

    private final Details details;

    public KinveyJsonResponseException(String error, String description) {
        super(error + ": " + description);
        details = new Details(error, description);
    }

    public Details getDetails() {
        return details;
    }

    public static class Details {
        private final String error;
        private final String description;

        Details(String error, String description) {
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
            // Always empty here, whereas the library returns the debug text of the server's error
            // response.
            return "";
        }
    }
}
