package com.dravelor.ui.contract;

import com.google.api.client.json.GenericJson;
import com.dravelor.api.model.Item;
import com.dravelor.api.model.ItemLike;
import com.dravelor.api.model.Match;

import java.util.List;

public interface ItemListContract {
    interface ItemListView {
        void onRefreshStarted();
        void showItemDetails(Match match);
        void onLoadFailed(Throwable ex);
        /**
         * Delivers two separate lists at once, wishings and mine.
         */
        void onItemsLoaded(List<Item> wishings, List<Item> mine);
        /**
         * forMine says which of the two lists the items replace.
         */
        void onItemsUpdated(boolean forMine, List<Item> items);
        void onPublishFailed(Throwable ex);
        void onDeleteFailed(Throwable ex);
        void onUpdateFailed(Throwable ex);
    }

    interface ItemListPresenter extends
            com.dravelor.ui.base.ValueCallback<ItemListView> {
        void loadPreGameItems();
        void saveMatchGameVotes(List<ItemLike> votes);
        /**
         * coords is a double array, the form Item.setLocation takes. price is a boxed Integer, so
         * it can be null.
         */
        void loadMatchGameItems(int[] cats, String[] subcat, GenericJson details,
                           String photo, double[] coords, Integer price,
                           String[] tags, boolean isMine, boolean isWished,
                           boolean isInit);
        void saveMatch(String userIds[], String preSelectedItems[]);
        /**
         * Returns the coordinates as a double array, the same form Item.getLocation returns.
         */
        double[] getCurrentLocation();
    }
}
