package com.dravelor.ui.base;

import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.contract.LocationContract;

/**
 * Works all API service requests related to location publishing/editing.
 *
 */
public class LocationPresenter implements LocationContract.LocationPresenter {

    private ApiService userService;

    private LocationContract.LocationView view;

    @Override
    public void attachView(LocationContract.LocationView view) {
        this.view = view;
        userService = KinveyService.getInstance();
    }

    /**
     * Reports login state, not device location settings.
     */
    @Override
    public boolean isLoggedIn() {
        return userService.isLoggedIn();
    }

    /**
     * Posts the coordinates and title. The view gets onHomeLocationSaved on success or the
     * save-location error string on failure.
     */
    @Override
    public void saveHomeLocation(double latitude, double longitude, CharSequence title) {
        userService.postLocation(latitude, longitude, title, new ApiService.VoidResultCallback() {

            @Override
            public void onSuccess() {
                view.onHomeLocationSaved();
            }

            @Override
            public void onFailure(Throwable error) {
                view.showError(R.string.failed_to_save_location);
            }
        });
    }

    @Override
    public void transferTestUserData(String testUserId) {
        // The id goes straight to the service. Success reports onTestUserDataTransferred, and failure
        // reports the transfer error string.
        userService.transferTestUserData(testUserId, new ApiService.ActionCallback() {
            @Override
            public void onSuccess() {
                view.onTestUserDataTransferred();
            }

            @Override
            public void onFailure(Throwable e) {
                view.showError(R.string.transfer_testuser_data_failed);
            }
        });
    }

}
