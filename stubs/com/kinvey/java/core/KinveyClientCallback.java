package com.kinvey.java.core;

/**
 * Stand-in for the Kinvey client library (no registry serves it): the callback every asynchronous
 * call of the stand-in answers on the main looper.
 */
public interface KinveyClientCallback<T> {

    void onSuccess(T result);

    void onFailure(Throwable error);
}
