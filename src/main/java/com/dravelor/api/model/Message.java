/*
 * Holds one chat message within a match, which can also carry an offer: a price, an offer state,
 * offered item ids, the cash sender and an optional location. The Map constructor converts a raw
 * backend map into typed fields. It narrows BigDecimal numbers to Integer and turns the
 * geolocation list into a two-element array. The setters let the app build a message to send.
 */
package com.dravelor.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.ArrayMap;
import com.google.api.client.util.Key;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Message extends GenericJson {

    @Key("_id")
    private String id;
    @Key
    private String matchId;
    @Key
    private String message;
    @Key
    private String userId;
    @Key
    private Boolean isAcceptedMessage;
    @Key
    private Integer priceOffer;
    @Key
    private Integer offerState;
    /**
     * The Map constructor fills this with exactly two elements, copied from the _geoloc list.
     * setLocation accepts an array of any length.
     */
    @Key("_geoloc")
    private BigDecimal[] location;
    @Key
    private List<String> items;

    @Key
    private String cashSender;
    @Key
    private String creationTime;

    @Key
    private ArrayMap _kmd; // Kinvey metadata

    //---------------------------------------------------------------------------- Constructors

    public Message() {

    }

    public Message(Map rawMessage) {
        this.id = (String) rawMessage.get("_id");
        this.matchId = (String) rawMessage.get("matchId");
        this.userId = (String) rawMessage.get("userId");
        // A missing isAcceptedMessage becomes false rather than null. This matches the getter,
        // which also maps null to false.
        this.isAcceptedMessage = rawMessage.get("isAcceptedMessage") != null ? ((Boolean) rawMessage.get("isAcceptedMessage")) : false;
        this.items = (List<String>) rawMessage.get("items");
        this.message = (String) rawMessage.get("message");
        this.creationTime = (String) rawMessage.get("creationTime");

        // Numbers arrive as BigDecimal and are narrowed with intValue, which drops any fraction: a
        // priceOffer of 12.75 becomes 12. A missing key leaves the Integer null rather than zero.
        BigDecimal price = (BigDecimal) rawMessage.get("priceOffer");
        if (price != null) {
            this.priceOffer = price.intValue();
        }

        BigDecimal oState = (BigDecimal) rawMessage.get("offerState");
        if (oState != null) {
            this.offerState = oState.intValue();
        }

        // Only the first two list entries are copied. A list shorter than two makes get throw
        // IndexOutOfBoundsException, and any further entries are ignored.
        if (rawMessage.get("_geoloc") != null) {
            ArrayList coord = (ArrayList) rawMessage.get("_geoloc");
            this.location = new BigDecimal[2];
            this.location[0] = (BigDecimal) coord.get(0);
            this.location[1] = (BigDecimal) coord.get(1);
        }

        this.cashSender = (String) rawMessage.get("cashSender");
        this._kmd = (ArrayMap) rawMessage.get("_kmd");
    }

    public String getId() {
        return id;
    }

    //---------------------------------------------------------------------------- Getters & Setters

    public void setAcceptedMessage(Boolean acceptedMessage) {
        isAcceptedMessage = acceptedMessage;
    }

    public void setOfferState(Integer offerState) {
        this.offerState = offerState;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public void setLocation(BigDecimal[] location) {
        this.location = location;
    }

    /**
     * Never returns null, because a null field is reported as false. setAcceptedMessage(null) can
     * still store a null value.
     */
    public Boolean isAcceptedMessage() {
        return isAcceptedMessage == null ? false : isAcceptedMessage;
    }

    public void setPriceOffer(Integer priceOffer) {
        this.priceOffer = priceOffer;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getItems() {
        return items;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMatchId() {
        return matchId;
    }

    public void setCashSender(String cashSender) {
        this.cashSender = cashSender;
    }

    public String getMessage() {
        return message;
    }

    public Integer getOfferState() {
        return offerState;
    }

    public Integer getPriceOffer() {
        return priceOffer;
    }

    public String getUserId() {
        return userId;
    }

    public BigDecimal[] getLocation() {
        return location;
    }

    public String getCashSender() {
        return cashSender;
    }

    public ArrayMap getKmd() {
        return _kmd;
    }
}
