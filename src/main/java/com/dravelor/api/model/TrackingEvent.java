/*
 * Holds one tracking step of a shipment: timestamp, location, status, details and an id, all kept
 * as strings. The Map constructor copies them from a raw map.
 */
package com.dravelor.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.Map;

public class TrackingEvent extends GenericJson implements Serializable {
    @Key
    private String timestamp;
    @Key
    private String location;
    @Key
    private String status;
    @Key
    private String details;
    @Key
    private String id;

    public TrackingEvent() {

    }

    /**
     * Each value is cast to String, so a numeric id or timestamp in the map throws
     * ClassCastException. Missing keys leave their fields null.
     */
    public TrackingEvent(Map de) {
        this.timestamp = (String) de.get("timestamp");
        this.location = (String) de.get("location");
        this.status = (String) de.get("status");
        this.details = (String) de.get("details");
        this.id = (String) de.get("id");
    }

    public String getLocation() {
        return location;
    }

    public String getDetails() {
        return details;
    }
}
