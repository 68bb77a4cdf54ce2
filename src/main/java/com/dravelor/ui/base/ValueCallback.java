package com.dravelor.ui.base;

/**
 * Callback that receives a value.
 *
 * @param <V> Value expected by the callback.
 */
public interface ValueCallback<V> {

    /**
     * Called once per delivered value of type V.
     */
    void accept(V value);
}
