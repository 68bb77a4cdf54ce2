package com.kinvey.java.store;

/**
 * Stand-in for the Kinvey client library: every store of the stand-in is the in-process backend.
 */
public enum StoreType {
    /**
     * The library's enum also has SYNC and CACHE.
     */
    NETWORK
}
