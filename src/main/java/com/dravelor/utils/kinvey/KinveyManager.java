/*
 * Lazily created singleton that holds one Kinvey Client for the app. initialize builds the client
 * once from the application context, and getClient hands it out or fails if that has not happened.
 * updatePushRegistration uses the client to turn GCM push on for a logged-in user with Play
 * Services, or to turn it off.
 */
package com.dravelor.utils.kinvey;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.kinvey.android.Client;
import com.dravelor.utils.gcm.GCMService;

public class KinveyManager {

    private static KinveyManager instance;

    private Client client;

    private KinveyManager() {
    }

    public static KinveyManager getInstance() {
        if (instance == null) {
            instance = new KinveyManager();
        }
        return instance;
    }

    /**
     * Any status other than SUCCESS, such as missing or outdated Play Services, counts as
     * unavailable.
     */
    private boolean isPlayServicesAvailable(Application context){
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS){
            return false;
        }

        return true;
    }

    /**
     * initialize must have run first, since client is used directly here. Registering needs a
     * logged-in user and Play Services; disabling checks neither.
     */
    public void updatePushRegistration(Application context, boolean register) {
        if (register) {
            if (client.isUserLoggedIn() && isPlayServicesAvailable(context)) {
                client.push(GCMService.class).initialize(context);
            }
        } else {
            client.push(GCMService.class).disablePush();
        }
    }

    public void initialize(Context context) {
        // Later calls leave the existing client untouched. The application context is used so the
        // client does not hold an Activity.
        if (client == null) {
            client = new Client.Builder(context.getApplicationContext())
                    .build();
        }
    }


    public Client getClient() {
        if (client == null) {
            throw new AssertionError("Kinvey client needs to be initialized first!");
        }
        return client;
    }

}
