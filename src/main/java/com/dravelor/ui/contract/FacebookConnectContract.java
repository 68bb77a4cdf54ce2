/*
 * Contract for Facebook and test-user login: the presenter takes the Facebook AccessToken result,
 * and the view declares callbacks for each kind of login, for errors given as message ids, and for
 * a replaced previous user.
 */
package com.dravelor.ui.contract;

public interface FacebookConnectContract {
    interface FacebookConnectView {
        void hideProgress();
        void showError(int messageId);
        void saveTestUser(String userId);
        void onFacebookLoggedIn();
        void onTestUserLoggedIn();
        void onPreviousUserReplaced();
    }

    interface FacebookConnectPresenter extends
            com.dravelor.ui.base.ValueCallback<FacebookConnectView> {
        boolean isLoggedIn();
        void loginTestUser();
        /**
         * Receives the result as a com.facebook.AccessToken value.
         */
        void onFacebookLoginResult(com.facebook.AccessToken accessToken);
    }
}
