/*
 * Holds a rating one user gives another for a match: a value, a comment, the sender's name and id,
 * the rated user's id and the match id. The ArrayMap constructor copies these keys from a raw
 * backend object, and the setters build a new rating. The value is stored as BigDecimal but passed
 * to and from callers as Integer.
 */
package com.dravelor.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.ArrayMap;
import com.google.api.client.util.Key;

import java.math.BigDecimal;

/**
 * Represents a Rating.
 */
public class Rating extends GenericJson {
    @Key
    private BigDecimal ratingValue;
    @Key
    private String senderName;
    @Key
    private String comment;
    @Key
    private String senderId;
    @Key
    private String userId;
    @Key
    private String matchId;

    public Rating() {

    }

    /**
     * Values are cast without conversion, so ratingValue must already be a BigDecimal. A missing
     * key leaves the field null.
     */
    public Rating(ArrayMap object) {
        ratingValue = (BigDecimal) object.get("ratingValue");
        senderName = (String) object.get("senderName");
        comment = (String) object.get("comment");
        senderId = (String) object.get("senderId");
        userId = (String) object.get("userId");
        matchId = (String) object.get("matchId");
    }

    public String getComment() {
        return comment;
    }

    //---------------------------------------------------------------------------- GETTERS & SETTERS

    public void setRatingValue(Integer rating) {
        // new BigDecimal(int) is exact. Passing a null Integer unboxes it and throws
        // NullPointerException.
        this.ratingValue = new BigDecimal(rating);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getRatingValue() {
        // intValue drops any fraction, so a stored 4.5 is returned as 4. A rating whose value was
        // never set throws NullPointerException here.
        return ratingValue.intValue();
    }


    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }
}
