package com.kinvey.android.push;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Stand-in for the Kinvey client library: the service a push intent is handed to (by the app's
 * receiver). The extra "msg" carries the message to onMessage; "registration_id", "unregistered"
 * and "error" carry registration results, and message_type "deleted_messages" calls onDelete.
 */
public abstract class KinveyGCMService extends IntentService {

    public static final String MESSAGE = "msg";
    public static final String REGISTRATION_ID = "registration_id";
    public static final String UNREGISTERED = "unregistered";
    public static final String ERROR = "error";

    public KinveyGCMService() {
        super("KinveyGCMService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra(REGISTRATION_ID)) {
            onRegistered(intent.getStringExtra(REGISTRATION_ID));
        } else if (intent.hasExtra(UNREGISTERED)) {
            onUnregistered(intent.getStringExtra(UNREGISTERED));
        } else if (intent.hasExtra(ERROR)) {
            onError(intent.getStringExtra(ERROR));
        } else if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
            onDelete(intent.getStringExtra("total_deleted"));
        } else if (intent.hasExtra(MESSAGE)) {
            onMessage(intent.getStringExtra(MESSAGE));
        }
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    public abstract void onMessage(String message);

    public abstract void onError(String error);

    public abstract void onDelete(String deleted);

    public abstract void onRegistered(String registrationId);

    public abstract void onUnregistered(String registrationId);

    public abstract Class getReceiver();
}
