package com.dravelor.api.model;

import com.google.a.a.c.b_2;
import com.google.a.a.e.o;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;

public class Shipment extends b_2 implements Serializable {
    @o
    private b_2 shipment;
    @o
    private BigDecimal price;
    @o
    private BigDecimal calculatedPrice;
    @o
    private Address to;
    @o
    private Address from;
    @o(a = "package")
    private PackageSize packageSize;
    @o(a = "carrier")
    private String carrierName;
    @o(a = "carrier_tracking_no")
    private String trackingNumber;
    @o(a = "tracking_url")
    private String trackingUrl;
    @o(a = "label_url")
    private String labelUrl;
    @o(a = "notification_email")
    private String notificationEmail;
    @o
    private String matchId;
    @o
    private String userId;
    @o
    private JSONObject paypalPayment;

    public Shipment() {
    }

    /**
     * Every key is optional. "to", "from" and "package" are cast directly to Address and
     * PackageSize, so a plain map value in any of them throws ClassCastException; those classes'
     * map constructors are not used here. "paypalPayment" must be an org.json JSONObject.
     */
    public Shipment(Map map) {
        shipment = (b_2) map.get("shipment");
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

    public b_2 getShipment() {
        return shipment;
    }

    public String getLabelUrl() {
        return labelUrl;
    }
}
