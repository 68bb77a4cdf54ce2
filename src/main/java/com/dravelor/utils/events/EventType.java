/*
 * Names what each MessageEvent is about; the constant is fixed once in the event's constructor and
 * read through getType.
 */
package com.dravelor.utils.events;

/**
 * What a MessageEvent posted over EventBus tells the other screens.
 */
public enum EventType {
    MADE_OFFER, LOAD_NEW_OFFER, LOAD_NEW_MATCH, LIKED_ITEM, DISLIKED_ITEM, DELETE_MATCH,
    DELETE_USER_ITEM, UPDATE_MESSAGE_IN_LIST, PERFORM_LIKE, PERFORM_DISLIKE
}
