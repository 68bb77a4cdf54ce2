package com.kinvey.android.callback;

import com.kinvey.java.core.KinveyClientCallback;

import java.util.List;

/**
 * Stand-in for the Kinvey client library: the answer to a query or a list-valued custom endpoint.
 */
public interface KinveyListCallback<T> extends KinveyClientCallback<List<T>> {
}
