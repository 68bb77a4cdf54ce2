package com.dravelor.ui.contract;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonRequestContract {

    interface JsonRequestPresenter extends
            com.dravelor.ui.base.ValueCallback<JsonRequestView> {
        /**
         * Callers must handle both IOException and JSONException. The request type and the url are
         * passed as plain strings.
         */
        JSONObject sendJsonRequest(String type, String url, String json)
                throws IOException, JSONException;
        /**
         * Asks for a password reset mail to the given address.
         */
        void resetPassword(String email);
        void login(String username, String password);
    }

    interface JsonRequestView {
        void onComplete();
        void onSuccess();
        void onError(int code);
    }
}
