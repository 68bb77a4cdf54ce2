package com.dravelor.ui.contract;

import android.graphics.Bitmap;

import com.dravelor.api.model.Item;

public interface ItemImageContract {
    interface ItemImageView {
        /**
         * index names the slot the bitmap belongs to.
         */
        void onImageLoaded(Bitmap bm, int index);
        void onImageFailed(Throwable ex);
        void onItemLoaded(Item item);
    }

    interface ItemImagePresenter extends
            com.dravelor.ui.base.ValueCallback<ItemImageView> {
        String getImageUrl();
        /**
         * The image url and slot index match the index later reported through onImageLoaded.
         */
        void setImageAt(String url, int index);
        void saveImages(Item item, Bitmap[] images);
        double[] getCoordinates();
    }
}
