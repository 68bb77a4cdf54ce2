package com.dravelor.ui.base;

import com.google.api.client.json.GenericJson;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.api.model.Item;
import com.dravelor.api.model.ItemLike;
import com.dravelor.api.model.Match;
import com.dravelor.ui.contract.ItemListContract;

import java.util.List;

/**
 * ListPresenter loads the match game items and saves votes and matches.
 *
 */
public class ListPresenter implements ItemListContract.ItemListPresenter {

    private KinveyService dataManager;

    private ItemListContract.ItemListView view;

    /**
     * Shared by all vote saves. Success only tells the view that a refresh started, and failure
     * passes the error on.
     */
    private ApiService.CompletionCallback taskCallback = new ApiService.CompletionCallback() {
        @Override
        public void onSuccess() {
            // The view is read when the callback fires, so attachView must have run before any
            // result arrives.
            view.onVotesSaved();
        }

        @Override
        public void onFailure(Throwable error) {
            view.onVotesSaveFailed(error);
        }
    };

    @Override
    public void attachView(ItemListContract.ItemListView view) {
        this.view = view;
        dataManager = KinveyService.getInstance();
    }

    @Override
    public void saveMatchGameVotes(List<ItemLike> savedLikes) {
        // The vote list is passed unchanged, and the result arrives through taskCallback.
        dataManager.saveMatchGameVotes(savedLikes, taskCallback);
    }

    /**
     * Field initializers run at construction, before attachView. The view is read only when a
     * result arrives. Game items and own items reach the view in that order.
     */
    ApiService.ItemPairCallback listCallback = new ApiService.ItemPairCallback() {
        @Override
        public void onSuccess(List<Item> gameItems, List<Item> myItems) {
            view.onItemsLoaded(gameItems, myItems);
        }

        @Override
        public void onFailure(Throwable error) {
            view.onItemsLoadFailed(error);
        }
    };

    @Override
    public void loadMatchGameItems(int[] categories, String[] tags, GenericJson typeFilters, String country,
                              double[] latLng, Integer distance, String[] excludedIds, boolean notRegistered,
                              boolean ambassadorsOnly, boolean activeItems) {
        // All ten arguments are passed through unchanged and in the same order, and the result
        // comes back through listCallback.
        dataManager.loadMatchGameItems(categories, tags, typeFilters, country, latLng,
                distance, excludedIds, notRegistered, ambassadorsOnly, activeItems, listCallback);
    }

    @Override
    public void saveMatch(String[] userIds, String[] itemIds) {
        // A single looked-up Match goes to onMatchSaved. Failure is reported as onMatchSaveFailed.
        dataManager.saveMatch(userIds, itemIds, new ApiService.MatchLookupCallback() {

            @Override
            public void onSuccess(Match result) {
                view.onMatchSaved(result);
            }

            @Override
            public void onFailure(Throwable error) {
                view.onMatchSaveFailed(error);
            }
        });
    }

    @Override
    public double[] getCurrentLocation() {
        return dataManager.getLocation();
    }

    @Override
    public void loadPreGameItems() {
        // The boolean and the rejected list go to onPreGameItemsLoaded. Failure is reported as
        // onPreGameItemsLoadFailed.
        dataManager.loadPreGameItems(new ApiService.ItemsStatusCallback() {
            @Override
            public void onSuccess(boolean empty, List<Item> items) {
                view.onPreGameItemsLoaded(empty, items);
            }

            @Override
            public void onFailure(Throwable error) {
                view.onPreGameItemsLoadFailed(error);
            }
        });
    }

}
