/*
 * Turns push messages into system notifications. onMessage hands the raw text to showNotification,
 * which parses it with Gson into a PushPayload, builds the text from its event, picks the screen a
 * tap opens and posts the notification. The other callbacks only log, and getReceiver names
 * GCMReceiver as this service's receiver.
 */
package com.dravelor.utils.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.kinvey.android.push.KinveyGCMService;
import com.dravelor.R;
import com.dravelor.ui.view.activity.ChatActivity;
import com.dravelor.ui.view.activity.MainActivity;

public class GCMService extends KinveyGCMService{

    private void showNotification(String message) {

        // Null if parsing or building the text fails; the raw message text is then shown instead.
        PushPayload payload = null;
        String content;
        try {
            // Gson fills fields by name, so the message must be a JSON object with username and an
            // event holding type and optional matchId and itemTitle. A missing event or type
            // throws NullPointerException, which is caught below.
            payload = new Gson().fromJson(message, PushPayload.class);
            content = payload.event.buildMessage(payload.username);
        } catch (Exception e) {
            payload = null;
            content = message;
        }
        // An event type without a text of its own (a newer one) shows the raw message too.
        if (content == null) {
            content = message;
        }

        // Order matters: the two types routed to MainActivity are tested before matchId, so they
        // open MainActivity even when they carry a match id. Other events that carry a matchId
        // open that match's chat.
        Intent intent;
        if (payload != null && payload.event.type.equals("ambassador_unlocked")) {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("startPage", 0);
        } else if (payload != null && payload.event.type.equals("match_removed")) {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("startPage", 4);
        } else if (payload != null && payload.event.matchId != null) {
            intent = new Intent(this, ChatActivity.class);
            intent.putExtra("USERNAME", payload.username);
            intent.putExtra("MATCH_ID", payload.event.matchId);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("startPage", 0);
        }
        // NEW_TASK together with CLEAR_TASK replaces the app's existing task, so a tap starts a
        // fresh stack holding only the target activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The id is also the PendingIntent request code. PushPayload does not override hashCode,
        // so each parsed push gets an identity-based id and its own notification. Raw-text
        // fallbacks use the string's hash, so an identical text replaces the earlier notification.
        int notificationId = payload != null ? payload.hashCode() : message.hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

        // Shown instead of the full text on a lock screen that hides private content; it opens the
        // same intent.
        NotificationCompat.Builder publicVersion = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notif)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Neue Benachrichtigung!")
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notif)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setPublicVersion(publicVersion.build());

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onDelete(String deleted) {
        Log.e("Push", deleted);
    }

    @Override
    public void onError(String error) {
        Log.e("Push", error);
    }

    @Override
    public void onMessage(String message) {
        Log.d("GCMService", "Notification received " + message);
        // A failure while building or posting the notification is only printed, so it does not
        // escape the callback.
        try {
            showNotification(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRegistered(String registrationId) {
        Log.d("Push", "registered " + registrationId);
    }

    @Override
    public void onUnregistered(String registrationId) {
        Log.d("Push", "Unregistered " + registrationId);
    }

    @Override
    public Class getReceiver() {
        return GCMReceiver.class;
    }
}
