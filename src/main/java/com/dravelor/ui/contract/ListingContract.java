package com.dravelor.ui.contract;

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

    /**
     * Extends the raw ValueCallback with no view type, unlike the typed presenters.
     */
    interface ListingPresenter extends
            com.dravelor.ui.base.ValueCallback {}
}
