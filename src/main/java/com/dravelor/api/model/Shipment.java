/*
 * Holds the shipping record for one match and user. It covers carrier and tracking data, label and
 * tracking links, prices, sender and recipient addresses, package size, a notification email and a
 * payment object. The Map constructor copies these from a raw map. Only the nested shipment object
 * and the label link have getters.
 */
package com.dravelor.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;

public class Shipment extends GenericJson implements Serializable {
    @Key
    private GenericJson shipment;
    @Key
    private BigDecimal price;
    @Key
    private BigDecimal calculatedPrice;
    @Key
    private Address to;
    @Key
    private Address from;
    @Key("package")
    private PackageSize packageSize;
    @Key("carrier")
    private String carrierName;
    @Key("carrier_tracking_no")
    private String trackingNumber;
    @Key("tracking_url")
    private String trackingUrl;
    @Key("label_url")
    private String labelUrl;
    @Key("notification_email")
    private String notificationEmail;
    @Key
    private String matchId;
    @Key
    private String userId;
    /**
     * This is an org.json JSONObject, unlike the other nested values, which are GenericJson-based.
     */
    @Key
    private JSONObject paypalPayment;

    public Shipment() {
    }

    /**
     * Every value is a direct cast with no conversion. to and from must already be Address
     * objects, package a PackageSize, and the prices BigDecimal, or the cast throws
     * ClassCastException.
     */
    public Shipment(Map map) {
        shipment = (GenericJson) map.get("shipment");
        trackingNumber = (String) map.get("carrier_tracking_no");
        trackingUrl = (String) map.get("tracking_url");
        labelUrl = (String) map.get("label_url");
        price = (BigDecimal) map.get("price");
        to = (Address) map.get("to");
        from = (Address) map.get("from");
        packageSize = (PackageSize) map.get("package");
        carrierName = (String) map.get("carrier");
        notificationEmail = (String) map.get("notification_email");
        matchId = (String) map.get("matchId");
        userId = (String) map.get("userId");
        paypalPayment = (JSONObject) map.get("paypalPayment");
        calculatedPrice = (BigDecimal) map.get("calculatedPrice");
    }

    public GenericJson getShipment() {
        return shipment;
    }

    public String getLabelUrl() {
        return labelUrl;
    }
}
