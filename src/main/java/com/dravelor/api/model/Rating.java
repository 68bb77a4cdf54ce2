package com.dravelor.api.model;

import com.google.a.a.c.b_2;
import com.google.a.a.e.a_2;
import com.google.a.a.e.o;

import java.math.BigDecimal;

/**
 * Represents a Rating.
 */
public class Rating extends b_2 {
    @o
    private BigDecimal ratingValue;
    @o
    private String senderName;
    @o
    private String comment;
    @o
    private String senderId;
    @o
    private String userId;
    @o
    private String matchId;

    public Rating() {

    }

    /**
     * ratingValue must arrive as a BigDecimal; any other numeric type throws ClassCastException.
     */
    public Rating(a_2 object) {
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
        // A null rating throws NullPointerException when it is unboxed.
        this.ratingValue = new BigDecimal(rating);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * intValue drops any fraction, so 4.5 returns 4. A null ratingValue throws
     * NullPointerException.
     */
    public Integer getRatingValue() {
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
