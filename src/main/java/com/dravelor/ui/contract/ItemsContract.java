package com.dravelor.ui.contract;

import com.dravelor.api.model.Item;

import java.util.List;

public interface ItemsContract {
    interface ItemsView {
        void onItemsCleared();
        void onItemsReceived(List<Item> items);
        /**
         * Reports removal by position, so the view must hold items in the same order.
         */
        void onItemRemoved(int index);
    }

    interface ItemsPresenter extends
            com.dravelor.ui.base.ValueCallback<ItemsView> {
        void loadItems();
    }
}
