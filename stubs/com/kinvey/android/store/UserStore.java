package com.kinvey.android.store;

import com.kinvey.android.Backend;
import com.kinvey.android.Client;
import com.kinvey.android.callback.KinveyUserManagementCallback;
import com.kinvey.android.model.User;
import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.core.KinveyJsonResponseException;

import java.io.IOException;

/**
 * Stand-in for the Kinvey client library: the users of the in-process backend. Sign-up and the
 * logins make the user the client's active user.
 */
public class UserStore {

    /** The implicit login: a new guest user without password. */
    public static void login(Client client, KinveyClientCallback<User> callback) throws IOException {
        Backend.async(callback, () -> Backend.login(null, null));
    }

    public static void login(String username, String password, Client client, KinveyClientCallback<User> callback) throws IOException {
        Backend.async(callback, () -> Backend.login(username, password));
    }

    /** Facebook sign-in is an outside service, so it is refused. */
    public static void loginFacebook(String accessToken, Client client, KinveyClientCallback<User> callback) throws IOException {
        Backend.async(callback, () -> {
            throw new KinveyJsonResponseException("FeatureUnavailable", "Facebook login is not available.");
        });
    }

    public static void logout(Client client, KinveyClientCallback<Void> callback) {
        client.setActiveUser(null);
        Backend.async(callback, () -> null);
    }

    /** The stored copy of the active user. */
    public static void retrieve(Client client, KinveyClientCallback<User> callback) {
        Backend.async(callback, Backend::retrieve);
    }

    /** The user's other fields, such as email, travel in user. */
    public static void signUp(String username, String password, User user, Client client, KinveyClientCallback<User> callback) {
        Backend.async(callback, () -> Backend.signUp(username, password, user));
    }

    /** Accepted for a known username or e-mail. */
    public static void resetPassword(String usernameOrEmail, Client client, KinveyUserManagementCallback callback) {
        Backend.async(callback, () -> Backend.resetPassword(usernameOrEmail));
    }
}
