package com.dravelor.ui.contract;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.List;

public interface ListingContract {
    interface ListingView {
        void onTitleSet(String title);
        void onPhotoSet(byte[] photo);
        void onStatusChanged(int status);
        /**
         * The bounds are ints, while the individual prices are BigDecimal.
         */
        void onPriceRangeSet(int priceMin, int priceMax, List<BigDecimal> prices);
        void onPublishStarted();
        void onPublishDone();
        void onValidationFailed();
        void onCancelled();
        void onSaved();
    }

    interface ListingPresenter extends
            com.dravelor.ui.base.ValueCallback<ListingView> {
        String getDisplayName();
        void uploadProfilePicture(ByteArrayInputStream content);
        void uploadBackground(ByteArrayInputStream stream, int key);
        void askForAmbassador(String instagramName, String description);
        boolean isAmbassador();
        String getHomeLocality();
        void loadProfilePictureUrl();
        void loadCoverPicture();
        void loadStats();
        boolean hasAskedAmbassador();
    }
}
