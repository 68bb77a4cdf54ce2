/*
 * Robolectric tests of the splash screen started with no active user. After the splash time it
 * should open the introduction screen, and a back press before then should open nothing. Each test
 * both sleeps on the real clock and advances the main looper by two seconds, so both clocks are
 * past the splash time before the assertion runs.
 */
package com.dravelor.ui.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravelor.api.KinveyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void loggedOutStartShowsTheIntroductionAfterTheSplash() throws Exception {
        // Clearing the active user makes this a logged-out start, so the result does not depend on
        // a user still signed in on the shared client.
        KinveyService.kinveyClient.setActiveUser(null);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        // The splash cycle counts its two seconds on the wall clock.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // If the splash started nothing, getNextStartedActivity gives null and this line throws a
        // NullPointerException instead of failing the assertion.
        assertEquals(IntroductionActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backWithinTheTwoSecondsOpensNoOtherScreen() throws Exception {
        KinveyService.kinveyClient.setActiveUser(null);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();

        // Back is pressed before the two seconds run out. The activity is then paused, stopped and
        // destroyed, so the time that follows passes on a finished screen.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Null here means nothing was started, even after both clocks passed two seconds.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
