package com.dravelor.ui.base;

import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.android.callback.KinveyUserManagementCallback;
import com.kinvey.android.model.User;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.contract.JsonRequestContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * Handles password reset, login and Json requests.
 *
 */
public class PasswordPresenter implements JsonRequestContract.JsonRequestPresenter {

    private ApiService userService;

    private JsonRequestContract.JsonRequestView view;

    @Override
    public void attachView(JsonRequestContract.JsonRequestView view) {
        this.view = view;
        userService = KinveyService.getInstance();
    }

    @Override
    public void resetPassword(String email) {
        // Asks the service to send a password reset for email. The result reaches the view
        // through PasswordResetCallback.
        userService.resetPassword(email, new PasswordResetCallback());
    }

    @Override
    public void login(String username, String password) {
        // Logs in with the two strings. The result reaches the view through PasswordLoginCallback.
        userService.loginUser(username, password, new PasswordLoginCallback());
    }

    /**
     * Blocking POST of a JSON body to url, with authorization as the raw Authorization value, so on
     * Android it must run off the main thread. Response lines are joined without line breaks and
     * parsed as one JSON object. A body that is not an object throws JSONException.
     */
    @Override
    public org.json.JSONObject sendJsonRequest(String userName, String authorization,
                                               String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The 4000 ms limit covers connecting only. Reading the reply waits under the default read
        // timeout.
        connection.setConnectTimeout(4000);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("content-type", "application/json; charset=UTF-8");
        connection.connect();

        org.json.JSONObject jsonParam = new org.json.JSONObject();
        jsonParam.put("email", userName.contains("@"));
        jsonParam.put("text", userName);

        OutputStreamWriter outputStreamWriter =
                new OutputStreamWriter(connection.getOutputStream());
        outputStreamWriter.write(jsonParam.toString());
        // Closing the writer flushes the body. This must happen before getInputStream, which waits
        // for the reply.
        outputStreamWriter.close();

        // HttpURLConnection throws IOException here for error status codes, so only successful
        // replies reach parsing.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder builder = new StringBuilder();
        String readLine;
        while ((readLine = reader.readLine()) != null) {
            builder.append(readLine);
        }

        reader.close();
        connection.disconnect();

        return new org.json.JSONObject(builder.toString());
    }

    /**
     * Tells the user whether the password reset mail was sent.
     */
    private class PasswordResetCallback implements KinveyUserManagementCallback {

        @Override
        public void onSuccess(Void result) {
            view.showMessage(R.string.password_reset_mail_sent);
        }

        @Override
        public void onFailure(Throwable error) {
            view.showMessage(R.string.password_reset_failed);
        }
    }

    /**
     * Reports the result of the login to the view.
     */
    private class PasswordLoginCallback implements KinveyUserCallback<User> {

        @Override
        public void onSuccess(User result) {
            view.onLoggedIn();
        }

        @Override
        public void onFailure(Throwable error) {
            view.restoreForm();
            view.showMessage(R.string.wrong_username_email_or_password);
        }
    }
}
