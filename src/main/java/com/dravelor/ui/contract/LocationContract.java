/*
 * Contract for saving a home location and transferring a test user's data, with a view callback
 * for each success and errors given as message ids.
 */
package com.dravelor.ui.contract;

public interface LocationContract {
    interface LocationView {
        void onTestUserDataTransferred();
        void showError(int messageId);
        void onHomeLocationSaved();
    }

    interface LocationPresenter extends
            com.dravelor.ui.base.ValueCallback<LocationView> {
        void saveHomeLocation(double latitude, double longitude, CharSequence place);
        void transferTestUserData(String testUserId);
        boolean isLoggedIn();
    }
}
