/*
 * Registers a new user through ApiService.createUser and reports the result to the view. It also
 * offers a blocking helper that POSTs an e-mail and username as JSON to a given URL and parses the
 * reply. On registration failure, the error message text chooses between a name-taken message and
 * a general login error.
 */
package com.dravelor.ui.base;

import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.android.model.User;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.contract.TutorialContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * RegistrationPresenter allows the user to set up their profile.
 *
 */
public class RegistrationPresenter implements TutorialContract.TutorialPresenter {

    private TutorialContract.TutorialView view;

    private ApiService userService;

    /**
     * Blocking POST of email and username as JSON, with authorization as the raw Authorization
     * value, so it must run off the main thread. The 4000 ms limit covers connecting only. Reply
     * lines are joined and parsed as one JSON object.
     */
    @Override
    public org.json.JSONObject postRegistration(String email, String username, String authorization,
                                                String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(4000);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("content-type", "application/json; charset=UTF-8");
        connection.connect();

        // The body is a JSON object with exactly two keys, email and username, taken as given.
        org.json.JSONObject jsonParam = new org.json.JSONObject();
        jsonParam.put("email", email);
        jsonParam.put("username", username);

        OutputStreamWriter outputStreamWriter =
                new OutputStreamWriter(connection.getOutputStream());
        outputStreamWriter.write(jsonParam.toString());
        outputStreamWriter.close();

        // For an HTTP error status, getInputStream throws IOException, so the reply is parsed only
        // for successful responses.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder builder = new StringBuilder();
        String readLine;
        while ((readLine = reader.readLine()) != null) {
            builder.append(readLine);
        }

        reader.close();
        connection.disconnect();

        // An empty reply, or one that is not a JSON object, throws JSONException to the caller.
        return new org.json.JSONObject(builder.toString());
    }

    @Override
    public void attachView(final TutorialContract.TutorialView view) {
        this.view = view;
        userService = KinveyService.getInstance();
    }

    @Override
    public void register(String username, String password, String email, boolean isTestUser) {
        userService.createUser(username, password, email, isTestUser, new RegistrationCallback());
    }

    /**
     * Finish current step depending of the result of the registration.
     */
    private class RegistrationCallback implements KinveyUserCallback<User> {

        @Override
        public void onSuccess(User result) {
            view.onRegistered();
        }

        @Override
        public void onFailure(Throwable error) {
            // The view is told of the failure first, then shown a message, then has its form
            // restored.
            view.onRegistrationFailed();
            // String.valueOf keeps a null message from throwing. A message such as
            // "UserAlreadyExists: name taken" selects the name-already-used text; anything else
            // selects the login error.
            if (String.valueOf(error.getMessage()).contains("UserAlreadyExists")) {
                view.showMessage(R.string.error_name_already_used);
            } else {
                view.showMessage(R.string.error_on_login);
            }
            view.restoreForm();
        }
    }
}
