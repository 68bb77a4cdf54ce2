/*
 * Backs the profile screen with the ApiService singleton: it uploads profile and cover pictures,
 * loads the picture URL, cover bytes and stats, and sends an ambassador request after looking up
 * the user's e-mail. It reads and writes fields on KinveyService.kinveyClient's active user
 * directly. attachView must be called first, because every method uses userService or the view
 * that it sets.
 */
package com.dravelor.ui.base;

import com.google.api.client.json.GenericJson;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.contract.ListingContract;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.List;

/**
 * ProfilePresenter loads and updates the user's own profile:
 * pictures, bio and stats.
 *
 */
public class ProfilePresenter implements ListingContract.ListingPresenter {

    private ApiService userService;

    private ListingContract.ListingView view;

    @Override
    public String getDisplayName() {
        return userService.getDisplayName();
    }

    @Override
    public void attachView(ListingContract.ListingView view) {
        this.view = view;
        userService = KinveyService.getInstance();
    }

    @Override
    public void uploadProfilePicture(ByteArrayInputStream content) {
        userService.uploadProfilePicture(content, new ApiService.JsonOptionalCallback() {
            @Override
            public void onSuccess(GenericJson result) {
                // The returned JSON is stored on the in-memory active user under
                // profilePictureLink before the view shows the picture, so later reads of that
                // user see the new link.
                KinveyService.kinveyClient.getActiveUser().set("profilePictureLink", result);
                view.showPickedPicture();
                view.hidePictureLoading();
            }

            @Override
            public void onFailure(Throwable error) {
                // hidePictureLoading runs on success and on failure, so the view ends its busy state
                // either way.
                view.hidePictureLoading();
                view.showMessage(R.string.error_on_upload);
            }
        });
    }

    @Override
    public void uploadBackground(ByteArrayInputStream myStream, int length) {
        // length is passed through unchanged. Only failure reaches the view.
        userService.uploadCoverPicture(myStream, length, new ApiService.VoidCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Throwable error) {
                view.showMessage(R.string.background_pic_error);
            }
        });
    }

    @Override
    public void askForAmbassador(String instagramName, String description) {
        // Two steps: the e-mail from fetchEmail is passed to askForAmbassador. instagramName and
        // description are captured by the inner callback.
        userService.fetchEmail(new ApiService.StringCallback() {
            // The email argument is forwarded as received, without any check. Only success of the
            // second request reaches the view here.
            @Override
            public void onSuccess(String email) {
                userService.askForAmbassador(instagramName, description, email, new ApiService.DoneCallback() {

                    @Override
                    public void onSuccess() {
                        view.onAmbassadorRequestSent();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                // Only a failed e-mail lookup shows the generic error.
                view.showGenericError();
            }
        });
    }

    @Override
    public boolean isAmbassador() {
        return userService.isAmbassador();
    }

    @Override
    public String getHomeLocality() {
        return userService.getHomeLocality();
    }

    @Override
    public void loadProfilePictureUrl() {
        userService.fetchProfilePictureUrl(new ApiService.StringFailCallback() {
            @Override
            public void onSuccess(String result) {
                view.showProfilePicture(result);
            }

            @Override
            public void onFailure(Throwable error) {
                // Any failure to get the URL falls back to the placeholder avatar instead of an
                // error message.
                view.showDummyAvatar();
            }
        });
    }

    @Override
    public void loadCoverPicture() {
        userService.downloadOwnCoverPicture(new ApiService.BytesCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                view.showCoverPicture(bytes);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    @Override
    public void loadStats() {
        userService.fetchProfileStats(new ApiService.JsonErrorCallback() {
            @Override
            public void onSuccess(GenericJson result) {
                // comments and deals are expected as BigDecimal, and intValue drops any fraction;
                // for example, 12.0 gives 12 and 3.7 gives 3.
                int comments = ((BigDecimal) result.get("comments")).intValue();
                int deals = ((BigDecimal) result.get("deals")).intValue();
                List ratings = (List) result.get("ratings");
                List ratingHistory = (List) result.get("ratingIds");
                // Only comments, deals and the ratings list reach the view. A failure leaves the
                // previous stats on screen.
                view.showStats(comments, deals, ratings);
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    @Override
    public boolean hasAskedAmbassador() {
        // A missing askedAmbassador field counts as false. A present value is cast to Boolean and
        // returned.
        if (KinveyService.kinveyClient.getActiveUser().get("askedAmbassador") != null) {
            return (Boolean) KinveyService.kinveyClient.getActiveUser().get("askedAmbassador");
        }
        return false;
    }
}
