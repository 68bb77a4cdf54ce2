package com.dravelor.ui.contract;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonRequestContract {

    interface JsonRequestPresenter extends
            com.dravelor.ui.base.ValueCallback<JsonRequestView> {
        /**
         * Callers must handle both IOException and JSONException. The user name, the Authorization
         * value and the url are passed as plain strings.
         */
        JSONObject sendJsonRequest(String userName, String authorization, String url)
                throws IOException, JSONException;
        /**
         * Asks for a password reset mail to the given address.
         */
        void resetPassword(String email);
        void login(String username, String password);
    }

    interface JsonRequestView {
        void restoreForm();
        void onLoggedIn();
        void showMessage(int messageId);
    }
}
