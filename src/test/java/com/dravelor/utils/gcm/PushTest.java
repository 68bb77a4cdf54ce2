/*
 * Robolectric tests of the push path from delivery to tap. deliverAndTap sends a GCM receive
 * broadcast carrying the message and picks out the service intent the app starts. It runs
 * GCMService on that intent, sends the posted notification's content intent and returns the
 * activity this opens. The tests check the title, the text, and the screen and extras opened for
 * each event type, for text that is not JSON and for JSON without an event. nextStartRegisters
 * reruns the application's onCreate under a chosen notification setting and looks for a started
 * service carrying a registration id.
 */
package com.dravelor.utils.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dravelor.ui.view.activity.ChatActivity;
import com.dravelor.ui.view.activity.MainActivity;
import com.kinvey.android.Backend;
import com.kinvey.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The shadow of this application records started services and activities, and the helpers read
     * them from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by deliverAndTap to the notification it tapped, so a test can check its title and text
     * afterwards.
     */
    private Notification notification;

    /** Delivers a push as the phone receives it, lets the service it is handed to run and taps the notification. */
    private Intent deliverAndTap(String message) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Old notifications and started services are cleared first, so get(0) and the loop below
        // see only this push. This matters when one test delivers twice.
        notifications.cancelAll();
        shadowOf(app).clearStartedServices();
        // setPackage limits the broadcast to this app's receivers. The push text travels in the
        // msg extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("msg", message));
        // Idling the main looper lets the receiver handle the broadcast and start its service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handed;
        do { // Facebook's start may have asked Play services (another app) for the ad id
            handed = shadowOf(app).getNextStartedService();
        } while (handed.getComponent() == null);
        // The service is built from the very intent the receiver handed over, then taken through
        // create and a single startCommand with start id 1.
        GCMService service = Robolectric.buildService(GCMService.class, handed)
                .create().startCommand(0, 1).get();
        // The work runs on the service's own looper, read by reflection from its mServiceLooper
        // field. That looper must be idled before the notification exists.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        notification = shadowOf(notifications).getAllNotifications().get(0);
        // Sending the content intent stands in for the user's tap. The activity it starts is then
        // taken from the application's shadow.
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aPushOfAMatchOpensItsChat() throws Exception {
        Intent opened = deliverAndTap("{\"username\":\"Ben\",\"event\":{\"type\":\"msg\",\"matchId\":\"m1\"}}");

        assertEquals("Dravelor", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ben hat dir eine neue Nachricht geschickt", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("m1", opened.getStringExtra("MATCH_ID"));
        assertEquals("Ben", opened.getStringExtra("USERNAME"));
    }

    @Test
    public void aRemovedMatchOpensTheDealsAndAnUnlockedAmbassadorTheProfile() throws Exception {
        Intent deals = deliverAndTap("{\"username\":\"Ben\",\"event\":{\"type\":\"match_removed\",\"matchId\":\"m1\"}}");
        assertEquals(MainActivity.class.getName(), deals.getComponent().getClassName());
        assertEquals(4, deals.getIntExtra("startPage", -1));

        Intent profile = deliverAndTap("{\"username\":\"Ben\",\"event\":{\"type\":\"ambassador_unlocked\"}}");
        assertEquals(MainActivity.class.getName(), profile.getComponent().getClassName());
        // The default of -1 makes a missing startPage extra fail here instead of passing as page
        // 0.
        assertEquals(0, profile.getIntExtra("startPage", -1));
    }

    @Test
    public void aMessageThatIsNotJsonIsShownAsItIs() throws Exception {
        Intent opened = deliverAndTap("Wartung heute Nacht");

        assertEquals("Wartung heute Nacht", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** A push that parses but carries no event. */
    @Test
    public void aPushWithoutItsEventIsShownAsItIs() throws Exception {
        String message = "{\"username\":\"Ben\"}";
        Intent opened = deliverAndTap(message);

        // With no event, the text is the raw JSON string itself rather than a built message.
        assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** Whether the next start (the application's onCreate) registers a logged-in user for push. */
    private boolean nextStartRegisters(boolean notifications) {
        // apply updates the in-memory preferences at once, so the onCreate below reads the new
        // value.
        app.getSharedPreferences("Settings", 0).edit().putBoolean("SETTINGS_NOTIFICATIONS", notifications).apply();
        // Services started by earlier starts are cleared, so only this onCreate's services are
        // searched.
        shadowOf(app).clearStartedServices();
        app.onCreate();
        // A registration is recognised by any started service whose intent carries a
        // registration_id extra.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.hasExtra("registration_id")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withNotificationsTurnedOffTheNextStartDoesNotRegister() throws Exception {
        // The sign-up comes first, so both starts below run with a user signed in.
        Backend.signUp("pia", "abc12!", new User());

        assertFalse(nextStartRegisters(false));
        // Turning the setting back on shows that the false result came from the setting, not from
        // a start that never registers.
        assertTrue(nextStartRegisters(true));
    }
}
