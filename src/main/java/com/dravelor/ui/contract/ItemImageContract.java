/*
 * Contract for saving an item with its images: the presenter loads an image by url and index and
 * saves an Item with a Bitmap array, and the view receives each Bitmap with its index, the saved
 * Item, or the failure.
 */
package com.dravelor.ui.contract;

import android.graphics.Bitmap;

import com.dravelor.api.model.Item;

public interface ItemImageContract {
    interface ItemImageView {
        void onImageLoaded(Bitmap bm, int index);
        void onSaveFailed(Throwable ex);
        void onItemSaved(Item item);
    }

    interface ItemImagePresenter extends
            com.dravelor.ui.base.ValueCallback<ItemImageView> {
        String getHomeLocality();
        void loadImage(String url, int index);
        void saveImages(Item item, Bitmap[] images);
        double[] getCoordinates();
    }
}
