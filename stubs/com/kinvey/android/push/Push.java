package com.kinvey.android.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Kinvey client library: push registration. With no push server here,
 * registering hands the service a registration id at once and disabling tells it it is
 * unregistered.
 */
public class Push {

    private final Context context;
    private final Class<? extends KinveyGCMService> service;

    public Push(Context context, Class<? extends KinveyGCMService> service) {
        this.context = context;
        this.service = service;
    }

    public Push initialize(Application application) {
        application.startService(new Intent(application, service).putExtra(KinveyGCMService.REGISTRATION_ID, "stand-in-" + application.getPackageName()));
        return this;
    }

    public Push disablePush() {
        context.startService(new Intent(context, service).putExtra(KinveyGCMService.UNREGISTERED, "stand-in-" + context.getPackageName()));
        return this;
    }
}
