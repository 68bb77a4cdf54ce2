/*
 * Contract for a profile screen: the presenter uploads the profile and cover pictures as byte
 * streams, loads the picture url, the cover bytes and the stats, and handles ambassador requests.
 * The view declares a callback for each of these results and for errors.
 */
package com.dravelor.ui.contract;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.List;

public interface ListingContract {
    interface ListingView {
        void showProfilePicture(String url);
        void showCoverPicture(byte[] bytes);
        void showMessage(int messageId);
        /**
         * The counts are ints, while the individual ratings are BigDecimal.
         */
        void showStats(int comments, int deals, List<BigDecimal> ratings);
        void showPickedPicture();
        void showDummyAvatar();
        void onAmbassadorRequestSent();
        void showGenericError();
        void hidePictureLoading();
    }

    interface ListingPresenter extends
            com.dravelor.ui.base.ValueCallback<ListingView> {
        String getDisplayName();
        void uploadProfilePicture(ByteArrayInputStream content);
        /**
         * Unlike the profile picture upload, the background upload takes the stream length as a
         * separate argument.
         */
        void uploadBackground(ByteArrayInputStream stream, int length);
        void askForAmbassador(String instagramName, String description);
        boolean isAmbassador();
        String getHomeLocality();
        void loadProfilePictureUrl();
        void loadCoverPicture();
        void loadStats();
        boolean hasAskedAmbassador();
    }
}
