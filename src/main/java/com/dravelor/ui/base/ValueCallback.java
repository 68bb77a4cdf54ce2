package com.dravelor.ui.base;

/**
 * Callback that receives a value.
 *
 * @param <V> Value expected by the callback.
 */
public interface ValueCallback<V> {

    /**
     * Hands the presenter its view of type V.
     */
    void attachView(V view);
}
