package com.dravelor.ui.contract;

public interface DialogContract {
    interface DialogView {
        void onSessionChecked();
    }

    /**
     * The view has a single callback, and the session check goes through the presenter.
     */
    interface DialogPresenter extends
            com.dravelor.ui.base.ValueCallback<DialogView> {
        void checkSession();
        boolean isLoggedIn();
    }
}
