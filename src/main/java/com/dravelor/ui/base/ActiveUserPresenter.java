package com.dravelor.ui.base;

import com.kinvey.android.model.User;
import com.kinvey.java.core.KinveyClientCallback;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.contract.DialogContract;

/**
 * ActiveUserPresenter checks for a logged-in user and fetches the session
 * when the user id is still missing.
 *
 */
public class ActiveUserPresenter implements DialogContract.DialogPresenter {

    private ApiService userService;

    private DialogContract.DialogView view;

    @Override
    public void attachView(DialogContract.DialogView view) {
        this.view = view;
        userService = KinveyService.getInstance();
    }

    @Override
    public boolean isLoggedIn() {
        return userService.isLoggedIn();
    }

    @Override
    public void checkSession() {
        // A session without a user id is fetched first. onSessionChecked then waits until the fetch ends,
        // and fires exactly once on success or failure.
        if (userService.isLoggedIn() && userService.getDisplayName() == null) {
            userService.refreshActiveUser(new KinveyClientCallback() {
                @Override
                public void onSuccess(Object o) {
                    // The result is cast to User before it is handled.
                    onUser((User) o);
                }

                public void onUser(User user) {
                    view.onSessionChecked();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    view.onSessionChecked();
                }
            });
            // Returning here keeps onSessionChecked from firing before the fetch completes.
            return;
        }
        view.onSessionChecked();
    }

}
