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
         * Requests are cancelled by a string tag.
         */
        void cancelRequest(String tag);
        void setHeader(String key, String value);
    }

    interface JsonRequestView {
        void onComplete();
        void onSuccess();
        void onError(int code);
    }
}
