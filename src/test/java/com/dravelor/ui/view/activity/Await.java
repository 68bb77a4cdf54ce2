/*
 * Polls the supplier every 50 ms, at most 100 times, idling the main looper before each read. A
 * null or FALSE answer counts as not there yet, and any other answer is returned.
 */
package com.dravelor.ui.view.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Supplier;

/**
 * The app's login and sign-up work runs on threads and answers on the main looper: runs that
 * looper until the answer is there.
 */
final class Await {

    static <T> T until(Supplier<T> answer) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = answer.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        fail("no answer within 5 s");
        return null;
    }
}
