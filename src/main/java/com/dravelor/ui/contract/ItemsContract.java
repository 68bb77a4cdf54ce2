package com.dravelor.ui.contract;

import com.dravelor.api.model.Item;

import java.util.List;

public interface ItemsContract {
    interface ItemsView {
        void hideProgress();
        void onItemsReceived(List<Item> items);
        /**
         * Shows the string resource messageId as a short toast.
         */
        void showMessage(int messageId);
    }

    interface ItemsPresenter extends
            com.dravelor.ui.base.ValueCallback<ItemsView> {
        void loadItems();
    }
}
