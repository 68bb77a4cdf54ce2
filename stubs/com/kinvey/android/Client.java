package com.kinvey.android;

import android.content.Context;

import com.kinvey.android.model.User;
import com.kinvey.android.push.KinveyGCMService;
import com.kinvey.android.push.Push;
import com.kinvey.android.store.FileStore;
import com.kinvey.java.Query;
import com.kinvey.java.store.StoreType;

/**
 * Stand-in for the Kinvey client library: the client of the in-process backend (Backend), which
 * needs no app key. The active user is kept by the backend, so it lasts as long as the process.
 */
public class Client {

    private final Context context;

    private Client(Context context) {
        this.context = context;
    }

    public boolean isUserLoggedIn() {
        return Backend.activeUser != null;
    }

    /** null when no user is logged in */
    public User getActiveUser() {
        return Backend.activeUser;
    }

    public void setActiveUser(User user) {
        Backend.activeUser = user;
    }

    public AsyncCustomEndpoints customEndpoints() {
        return new AsyncCustomEndpoints();
    }

    /**
     * responseClass is ignored here; in the library it is the class that endpoint responses are
     * parsed into.
     */
    public AsyncCustomEndpoints customEndpoints(Class<?> responseClass) {
        return new AsyncCustomEndpoints();
    }

    /**
     * storeType is ignored here, while the library uses it to choose how files are cached.
     */
    public FileStore getFileStore(StoreType storeType) {
        return new FileStore();
    }

    public Query query() {
        return new Query();
    }

    public Push push(Class<? extends KinveyGCMService> service) {
        return new Push(context, service);
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** Also starts the backend's loopback server. */
        public Client build() {
            Backend.start();
            return new Client(context);
        }
    }
}
