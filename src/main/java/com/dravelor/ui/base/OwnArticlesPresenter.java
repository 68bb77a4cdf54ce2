/*
 * Loads the signed-in user's own articles through ApiService.fetchOwnItems and hands them to the
 * view. Missing results and failures both end the view's progress; a failure also shows the load
 * error message.
 */
package com.dravelor.ui.base;

import android.util.Log;

import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Item;
import com.dravelor.ui.contract.ItemsContract;

import java.util.List;

/**
 * OwnArticlesPresenter loads the articles the user posted.
 *
 */
public class OwnArticlesPresenter implements ItemsContract.ItemsPresenter {

    private ApiService userService;

    private ItemsContract.ItemsView view;

    @Override
    public void attachView(ItemsContract.ItemsView view) {
        this.view = view;
        userService = KinveyService.getInstance();
    }

    @Override
    public void loadItems() {
        userService.fetchOwnItems(new ApiService.ItemsResultCallback() {

            @Override
            public void onSuccess(List<Item> result) {
                // Null or empty results only hide the progress, so onItemsReceived only ever gets a
                // non-empty list.
                if (result == null || result.size() == 0) {
                    view.hideProgress();
                    return;
                }
                view.onItemsReceived(result);
            }

            @Override
            public void onFailure(Throwable error) {
                // String.valueOf turns a null message into the text null, so logging cannot throw
                // here.
                Log.d("OwnArticlesPresenter", String.valueOf(error.getMessage()));
                view.hideProgress();
                // Progress is hidden before the message appears. The view gets both calls even
                // though no items were delivered.
                view.showMessage(R.string.failed_to_load_articles);
            }
        });
    }

}
