package com.kinvey.android.callback;

import com.kinvey.java.core.KinveyClientCallback;

/**
 * Stand-in for the Kinvey client library: the answer to a password reset request.
 */
public interface KinveyUserManagementCallback extends KinveyClientCallback<Void> {
}
