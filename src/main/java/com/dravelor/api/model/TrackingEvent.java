package com.dravelor.api.model;

import com.google.a.a.c.b_2;
import com.google.a.a.e.o;

import java.io.Serializable;
import java.util.Map;

public class TrackingEvent extends b_2 implements Serializable {
    @o
    private String timestamp;
    @o
    private String location;
    @o
    private String status;
    @o
    private String details;
    @o
    private String id;

    public TrackingEvent() {

    }

    /**
     * All five values are read as strings: absent keys give null, and non-string values throw
     * ClassCastException. The timestamp stays as text and is not parsed.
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
