/*
 * Builds an event from a type and one payload, picked by the type of the constructor's second
 * argument. There are no setters, so an event stays as built, and receivers read the getter that
 * fits its type.
 */
package com.dravelor.utils.events;

import com.dravelor.api.model.Item;
import com.dravelor.api.model.Match;
import com.dravelor.api.model.Message;

/**
 * Event posted over EventBus. Each constructor sets one payload; the others stay null, and the
 * position stays -1.
 */
public class MessageEvent {

    private final EventType type;
    private String itemId;
    private Item item;
    private Match match;
    private Message message;
    /**
     * The int constructor is the only one that sets it, so -1 means the event carries no position.
     */
    private int position = -1;

    /**
     * itemId is the id the event is about: an item id, or a match id for DELETE_MATCH.
     */
    public MessageEvent(EventType type, String itemId) {
        this.type = type;
        this.itemId = itemId;
    }

    /**
     * A null literal as the second argument matches this and the other three reference overloads,
     * so it needs a cast to compile.
     */
    public MessageEvent(EventType type, Item item) {
        this.type = type;
        this.item = item;
    }

    public MessageEvent(EventType type, Match match) {
        this.type = type;
        this.match = match;
    }

    public MessageEvent(EventType type, Message message) {
        this.type = type;
        this.message = message;
    }

    /**
     * E.g. new MessageEvent(PERFORM_LIKE, 3) sets position 3 and carries no reference payload.
     */
    public MessageEvent(EventType type, int position) {
        this.type = type;
        this.position = position;
    }

    public EventType getType() {
        return type;
    }

    public String getItemId() {
        return itemId;
    }

    public Item getItem() {
        return item;
    }

    public Match getMatch() {
        return match;
    }

    public Message getMessage() {
        return message;
    }

    public int getPosition() {
        return position;
    }
}
