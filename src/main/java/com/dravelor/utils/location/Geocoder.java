/*
 * Answers each address getter with one fresh reverse lookup and keeps the newest GPS fix for
 * getLastLocation. A context comes from the constructor or from startUpdates, which also stores
 * the listener and registers this object with LocationManager. onLocationChanged then updates the
 * fix and tells the listener, and stopUpdates removes the registration again.
 */
package com.dravelor.utils.location;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding through Android's Geocoder and the device location through LocationManager.
 * Lookups take latitude first; one that finds no address returns null. Without a context (the
 * no-argument constructor) the lookups wait for startUpdates to bring one.
 */
public class Geocoder implements LocationListener {

    public interface OnLocationRefreshListener {
        void onLocationRefresh();
    }

    /**
     * Overwritten by startUpdates with the activity, even when the constructor set one.
     */
    private Context context;
    private LocationManager locationManager;
    private OnLocationRefreshListener listener;
    private Location lastLocation;

    public Geocoder() {
    }

    public Geocoder(Context context) {
        this.context = context;
    }

    /**
     * Asks for at most one address with German names. Each getter calls this anew, so a city and a
     * street for one point cost two lookups.
     */
    private Address lookup(double latitude, double longitude) {
        try {
            // getFromLocation blocks until the lookup ends, so the getters block their caller too.
            List<Address> addresses = new android.location.Geocoder(context, Locale.GERMANY)
                    .getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            // An unavailable service or network (IOException) and coordinates out of range
            // (IllegalArgumentException) both come back as null.
            return null;
        }
    }

    public String getCity(double latitude, double longitude) {
        Address address = lookup(latitude, longitude);
        return address != null ? address.getLocality() : null;
    }

    public String getStreet(double latitude, double longitude) {
        Address address = lookup(latitude, longitude);
        return address != null ? address.getThoroughfare() : null;
    }

    public String getCountry(double latitude, double longitude) {
        Address address = lookup(latitude, longitude);
        return address != null ? address.getCountryName() : null;
    }

    public String getCountryCode(double latitude, double longitude) {
        Address address = lookup(latitude, longitude);
        return address != null ? address.getCountryCode() : null;
    }

    /**
     * The newest GPS fix, or null when there is none yet.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * The listener, if any, hears of every later fix, never during this call. Without the
     * location permission nothing is requested and getLastLocation stays null.
     */
    public void startUpdates(Activity activity, OnLocationRefreshListener listener) {
        this.context = activity;
        this.listener = listener;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Read first so getLastLocation may have a value before any update arrives; it stays
            // null without a cached fix.
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Updates come at most every 10000 ms and only after 10 m of movement, and arrive on
            // the calling thread's looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission or no GPS provider: no updates.
        }
    }

    public void stopUpdates() {
        // Does nothing when startUpdates never ran.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before the listener runs, so the listener can read the new fix through
        // getLastLocation.
        lastLocation = location;
        if (listener != null) {
            listener.onLocationRefresh();
        }
    }
}
