package com.kinvey.android.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.android.Backend;
import com.kinvey.java.core.KinveyClientCallback;

/**
 * Stand-in for the Kinvey client library: a user record. Every field not declared here is an
 * entry of the GenericJson; update writes them all to the in-process backend.
 */
public class User extends GenericJson {
    @Key("_id")
    private String id;
    @Key("username")
    private String username;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Stores this user's fields over the stored record and answers with the stored copy. The user
     * object itself is left as it is.
     */
    public void update(KinveyClientCallback<User> callback) {
        Backend.async(callback, () -> Backend.updateUser(this));
    }
}
