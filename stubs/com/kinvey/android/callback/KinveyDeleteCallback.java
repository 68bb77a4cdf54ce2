package com.kinvey.android.callback;

import com.kinvey.java.core.KinveyClientCallback;

/**
 * Stand-in for the Kinvey client library: the answer to a delete, with the number of records
 * removed.
 */
public interface KinveyDeleteCallback extends KinveyClientCallback<Integer> {
}
