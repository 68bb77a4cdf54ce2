/*
 * Pairs an Item with the CardView set on it later. getItemId and the card view work for every
 * card, while the other getters read through the item and need a card that has one.
 */
package com.dravelor.utils.card;

import android.support.v7.widget.CardView;

import com.dravelor.api.model.Item;

import java.util.ArrayList;

/**
 * One card of the match game: the item it shows and the view that shows it. The placeholder card
 * has no item, so only its view and its id ("") may be read.
 */
public class CardItem {

    private final Item item;
    private CardView cardView;

    public CardItem(Item item) {
        this.item = item;
    }

    public CardView getCardView() {
        return cardView;
    }

    public void setCardView(CardView cardView) {
        this.cardView = cardView;
    }

    public String getItemId() {
        // A null item gives the empty id instead of throwing.
        return item != null ? item.getId() : "";
    }

    public String getUserId() {
        return item.getUserId();
    }

    public String getTitle() {
        return item.getItemName();
    }

    /**
     * Id of the own item that already matches this card, as the server marks it.
     */
    public String getLinkedItemId() {
        return item.getPossibleMatch();
    }

    /**
     * The link stored under the first key of the item's thumbnail map.
     */
    public String getImageUrl() {
        // Copies the keys to a list and takes the value under its first key, so which link wins
        // follows the map's own key order.
        return item.getItemThumbnailLink().get(new ArrayList<>(item.getItemThumbnailLink().keySet()).get(0));
    }

    /**
     * The item itself; it travels as the item extra of the details screen.
     */
    public Item getItem() {
        return item;
    }
}
