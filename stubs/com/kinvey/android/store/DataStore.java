package com.kinvey.android.store;

import com.google.api.client.json.GenericJson;
import com.kinvey.android.Backend;
import com.kinvey.android.Client;
import com.kinvey.android.callback.KinveyDeleteCallback;
import com.kinvey.android.callback.KinveyListCallback;
import com.kinvey.java.Query;
import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.store.StoreType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Kinvey client library: a collection of the in-process backend. Records come
 * back parsed into the collection's class.
 */
public class DataStore<T extends GenericJson> {

    private final String name;
    private final Class<T> type;

    private DataStore(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * storeType and client are ignored here, while the library caches or syncs records locally
     * according to storeType.
     */
    public static <T extends GenericJson> DataStore<T> collection(String name, Class<T> type, StoreType storeType, Client client) {
        return new DataStore<>(name, type);
    }

    /** Assigns _id when absent and stamps _kmd.lmt and _acl.creator. */
    public void save(T entity, KinveyClientCallback<T> callback) {
        Backend.async(callback, () -> Backend.parse(Backend.save(name, entity), type));
    }

    /** Blocking: runs on the calling thread. */
    public List<T> find(Query query) throws Exception {
        return Backend.call(() -> {
            List<T> found = new ArrayList<>();
            for (GenericJson record : Backend.find(name, query)) found.add(Backend.parse(record, type));
            return found;
        });
    }

    public void find(Query query, KinveyListCallback<T> callback) {
        Backend.async(callback, () -> find(query));
    }

    public void delete(String id, KinveyDeleteCallback callback) {
        Backend.async(callback, () -> Backend.delete(name, id));
    }
}
