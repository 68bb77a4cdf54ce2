package com.dravelor.ui.contract;

public interface LocationContract {
    interface LocationView {
        void onLocationFound();
        void onLocationError(int code);
        void onLocationCleared();
    }

    interface LocationPresenter extends
            com.dravelor.ui.base.ValueCallback<LocationView> {
        /**
         * Latitude and longitude are passed as separate doubles, together with the place text.
         */
        void setSelectedLocation(double latitude, double longitude, CharSequence place);
        void searchAddress(String address);
        boolean isLocationEnabled();
    }
}
