/*
 * Contract for registration: register takes the form values and a test-user flag, while
 * postRegistration takes an email, user name, authorization value and url, returns a JSONObject,
 * and can throw IOException or JSONException.
 */
package com.dravelor.ui.contract;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface TutorialContract {
    interface TutorialView {
        void restoreForm();
        void showMessage(int messageId);
        void onRegistered();
        void onRegistrationFailed();
    }

    interface TutorialPresenter extends
            com.dravelor.ui.base.ValueCallback<TutorialView> {
        JSONObject postRegistration(String email, String username, String authorization, String url)
                throws IOException, JSONException;
        void register(String username, String password, String email, boolean isTestUser);
    }
}
