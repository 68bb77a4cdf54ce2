/*
 * Connects an item image view to the ApiService singleton: it uploads an item's images, downloads
 * single images by URL and exposes the stored home locality and location. Results come back
 * asynchronously through the view.
 */
package com.dravelor.ui.base;

import android.graphics.Bitmap;

import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Item;
import com.dravelor.ui.contract.ItemImageContract;

/**
 * Presenter retrieves images for the user and sets the thumbnail of the
 * item that is displayed.
 *
 */
public class ImagePresenter implements ItemImageContract.ItemImagePresenter {

    /**
     * Set in attachView, which must run before any other method. Otherwise userService and the
     * view used by the callbacks are still null.
     */
    private ItemImageContract.ItemImageView view;

    private ApiService userService;

    @Override
    public String getHomeLocality() {
        return userService.getHomeLocality();
    }

    @Override
    public void attachView(ItemImageContract.ItemImageView view) {
        this.view = view;
        userService = KinveyService.getInstance();
    }

    @Override
    public void saveImages(Item item, Bitmap[] images) {
        // The uploaded item comes back through onItemSaved, and failure through onSaveFailed.
        userService.uploadItemImages(item, images, new ApiService.ItemCallback() {
            @Override
            public void onSuccess(Item result) {
                view.onItemSaved(result);
            }

            @Override
            public void onFailure(Throwable error) {
                view.onSaveFailed(error);
            }
        });
    }

    @Override
    public void loadImage(String url, final int index) {
        // The index is captured and returned with the bitmap, so the view can put each image in
        // its slot whatever order the downloads finish in.
        userService.downloadImage(url, false, new ApiService.ThumbnailCallback() {
            @Override
            public void onSuccess(Bitmap thumbnail) {
                view.onImageLoaded(thumbnail, index);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    @Override
    public double[] getCoordinates() {
        return userService.getLocation();
    }
}
