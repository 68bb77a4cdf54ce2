package com.dravelor.ui.contract;

import com.google.api.client.json.GenericJson;
import com.dravelor.api.model.Item;
import com.dravelor.api.model.ItemLike;
import com.dravelor.api.model.Match;

import java.util.List;

public interface ItemListContract {
    interface ItemListView {
        void onVotesSaved();
        void onMatchSaved(Match match);
        void onVotesSaveFailed(Throwable ex);
        /**
         * Delivers two separate lists at once, the game items and the own items.
         */
        void onItemsLoaded(List<Item> gameItems, List<Item> myItems);
        /**
         * empty says that there are no pre-game items.
         */
        void onPreGameItemsLoaded(boolean empty, List<Item> items);
        void onItemsLoadFailed(Throwable ex);
        void onPreGameItemsLoadFailed(Throwable ex);
        void onMatchSaveFailed(Throwable ex);
    }

    interface ItemListPresenter extends
            com.dravelor.ui.base.ValueCallback<ItemListView> {
        void loadPreGameItems();
        void saveMatchGameVotes(List<ItemLike> votes);
        /**
         * latLng is a double array, the form Item.setLocation takes. distance is a boxed Integer,
         * so it can be null.
         */
        void loadMatchGameItems(int[] categories, String[] tags, GenericJson typeFilters,
                           String country, double[] latLng, Integer distance,
                           String[] excludedIds, boolean notRegistered, boolean ambassadorsOnly,
                           boolean activeItems);
        void saveMatch(String userIds[], String itemIds[]);
        /**
         * Returns the coordinates as a double array, the same form Item.getLocation returns.
         */
        double[] getCurrentLocation();
    }
}
