package com.dravelor.ui.base;

import com.facebook.AccessToken;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.android.model.User;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.contract.FacebookConnectContract;

/**
 * Authenticates the user based on the session
 *
 */
public class LoginPresenter implements FacebookConnectContract.FacebookConnectPresenter {

    private ApiService userService;

    private FacebookConnectContract.FacebookConnectView view;

    /**
     * Set only in loginTestUser and never cleared in this class, so once true it stays true
     * for every later fetch result.
     */
    private boolean wasLoggedIn = false;

    @Override
    public void attachView(FacebookConnectContract.FacebookConnectView view) {
        this.view = view;
        // The service is looked up here, so attachView must run before any other method or
        // userService is still null.
        userService = KinveyService.getInstance();
    }

    @Override
    public void loginTestUser() {
        // Checked before the fetch starts, so the flag reflects the session state before this
        // request.
        if (userService.isLoggedIn()) {
            wasLoggedIn = true;
        }
        userService.loginTestUser(new LoginCallback());
    }

    @Override
    public void onFacebookLoginResult(AccessToken accessToken) {
        userService.loginWithFacebook(accessToken, new ApiService.FinishCallback() {
            @Override
            public void onSuccess() {
                view.onFacebookLoggedIn();
            }

            @Override
            public void onFailure(Throwable e) {
                view.hideProgress();
                view.showError(R.string.error_on_login);
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        return userService.isLoggedIn();
    }

    /**
     * Makes the fetched user the active one and notifies the view; also reports
     * when a session already existed before the request.
     */
    private class LoginCallback implements KinveyUserCallback<User> {

        @Override
        public void onSuccess(User result) {
            if (wasLoggedIn) {
                view.onPreviousUserReplaced();
            }
            // The active user is set before the view hears of success, so view code can already
            // read it.
            KinveyService.kinveyClient.setActiveUser(result);
            view.saveTestUser(result.getId());
            view.onTestUserLoggedIn();
        }

        @Override
        public void onFailure(Throwable error) {
            view.showError(R.string.error_on_testuser);
            view.hideProgress();
        }
    }

}
