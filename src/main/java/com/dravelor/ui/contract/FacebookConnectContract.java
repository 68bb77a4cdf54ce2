package com.dravelor.ui.contract;

/**
 * Pairs the Facebook connect view with a presenter typed on that view through ValueCallback.
 */
public interface FacebookConnectContract {
    interface FacebookConnectView {
        void showLoading();
        void showError(int code);
        void showMessage(String message);
        void hideLoading();
        void showLoginSuccess();
        void showLoginFailure();
    }

    interface FacebookConnectPresenter extends
            com.dravelor.ui.base.ValueCallback<FacebookConnectView> {
        boolean isLoggedIn();
        void requestFacebookLogin();
        /**
         * Receives the result as a com.facebook.AccessToken value.
         */
        void onFacebookLoginResult(com.facebook.AccessToken callback);
    }
}
