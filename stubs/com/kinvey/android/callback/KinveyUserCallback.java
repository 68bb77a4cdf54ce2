package com.kinvey.android.callback;

import com.kinvey.java.core.KinveyClientCallback;

/**
 * Stand-in for the Kinvey client library: the answer to a login, sign-up or user update.
 */
public interface KinveyUserCallback<T> extends KinveyClientCallback<T> {
}
