package com.dravelor.ui.contract;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface TutorialContract {
    interface TutorialView {
        void onNextStep();
        void onPageSelected(int pos);
        void onSkip();
        void onFinish();
    }

    interface TutorialPresenter extends
            com.dravelor.ui.base.ValueCallback<TutorialView> {
        JSONObject postRegistration(String email, String username, String userId, String url)
                throws IOException, JSONException;
        void register(String email, String username, String password, boolean space);
    }
}
