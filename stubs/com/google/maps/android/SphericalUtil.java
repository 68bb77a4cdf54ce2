/*
 * Stand-in for android-maps-utils' SphericalUtil, written from the project's callers.
 */
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

public final class SphericalUtil {

    private static final double EARTH_RADIUS = 6371009.0d;

    /**
     * The point reached by going distance meters from "from" along a great circle that starts
     * with the given heading (degrees clockwise from north).
     */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        double angle = distance / EARTH_RADIUS;
        double bearing = Math.toRadians(heading);
        double fromLat = Math.toRadians(from.latitude);
        double sinLat = Math.sin(fromLat) * Math.cos(angle)
                + Math.cos(fromLat) * Math.sin(angle) * Math.cos(bearing);
        double dLng = Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(fromLat),
                Math.cos(angle) - Math.sin(fromLat) * sinLat);
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), from.longitude + Math.toDegrees(dLng));
    }
}
