/*
 * callEndpoint computes its answer on the calling thread, unlike the real one, which works in the
 * background.
 */
package com.kinvey.android;

import com.google.api.client.json.GenericJson;
import com.kinvey.java.core.KinveyClientCallback;

/**
 * Stand-in for the Kinvey client library: calls the custom endpoints, which the in-process backend
 * computes (Backend.endpoint). An endpoint answers an object (GenericJson) or, to a
 * KinveyListCallback, a list of them.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AsyncCustomEndpoints {

    public void callEndpoint(String name, GenericJson args, KinveyClientCallback callback) {
        Backend.async(callback, () -> Backend.endpoint(name, args));
    }

    /** The call runs on the calling thread when executed. */
    public Command callEndpointBlocking(String name, GenericJson args) {
        return new Command(name, args);
    }

    public static class Command {

        private final String name;
        private final GenericJson args;

        Command(String name, GenericJson args) {
            this.name = name;
            this.args = args;
        }

        public Object execute() throws Exception {
            return Backend.call(() -> Backend.endpoint(name, args));
        }
    }
}
